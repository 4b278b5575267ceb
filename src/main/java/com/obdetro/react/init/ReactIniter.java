/*
 * Holds the parameters of one React project initialization; Builder collects them with defaults,
 * and build() copies them into final fields and adds a fresh random uuid. Only initSuccess and
 * errorMessage stay writable after building, which lets InitFlow mark a failed run. Equality and
 * hashing both come from toString(), which lists every field.
 */
package com.obdetro.react.init;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * RN项目初始化参数，通过{@link Builder}构建
 */
public class ReactIniter implements Serializable {

    private static final long serialVersionUID = 8436093094038426302L;

    /**
     * 初始化结果，默认true
     */
    public boolean initSuccess = true;

    public static final String INTENT_REACT_INITER = "INTENT_REACT_INITER";

    public final String projectID;

    /**按{@link #toString()}判断{@link ReactIniter}是否相等*/
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReactIniter)) {
            return false;
        }
        // Since toString includes uuid, which build() generates at random, two separately built
        // initers are not equal even with identical settings; a deserialized copy keeps its uuid
        // and stays equal.
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        // initSuccess and errorMessage are part of the string, so the hash changes when they are
        // set; don't change an initer while it is a key in a hash-based collection.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "ReactIniter{" +
                "projectID='" + projectID + '\'' +
                ", uuid='" + uuid + '\'' +
                ", shouldInitView=" + shouldInitView +
                ", emptyProgressDialog=" + emptyProgressDialog +
                ", launchImageId=" + launchImageId +
                ", launchImageCustomImpl=" + launchImageCustomImpl +
                ", transitionStyle=" + transitionStyle +
                ", transparentContainer=" + transparentContainer +
                ", cache=" + cache +
                ", attached=" + attached +
                ", preload=" + preload +
                ", launchOptions=" + launchOptions +
                ", moduleName='" + moduleName + '\'' +
                ", initSuccess=" + initSuccess +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

    /**
     * The builder's map is stored by reference, not copied, so later changes to that map show up
     * here.
     */
    public final HashMap<String, Serializable> launchOptions;

    public String errorMessage;

    public final String moduleName;

    /**初始化完成后是否继续初始化视图，默认true*/
    public final boolean shouldInitView;

    public final boolean emptyProgressDialog;

    public final int launchImageId;

    public final boolean launchImageCustomImpl;

    public final boolean transparentContainer;

    /** The engine is kept cached after its pages are gone. */
    public final boolean cache;

    /** False for an engine started without a page (background warm-up). */
    public final boolean attached;

    /** Started only to deliver something to the project (ReactEventSender). */
    public final boolean preload;

    /**
     * InitFlow's CLEAN_FLOW handler matches on this value, while its other handlers compare the
     * payload by identity, so a serialized copy matches only the former.
     */
    public final String uuid;

    public final TransitionStyle transitionStyle;

    private ReactIniter(Builder builder) {
        this.projectID = builder.projectID;
        this.moduleName = builder.moduleName;
        this.launchOptions = builder.launchOptions;
        this.shouldInitView = builder.shouldInitView;
        this.emptyProgressDialog = builder.emptyProgressDialog;
        this.launchImageId = builder.launchImageId;
        this.launchImageCustomImpl = builder.launchImageCustomImpl;
        this.transparentContainer = builder.transparentContainer;
        this.cache = builder.cache;
        this.attached = builder.attached;
        this.preload = builder.preload;
        // Each build() call makes a new uuid, so building twice from one Builder gives two
        // distinct, unequal initers.
        this.uuid = UUID.randomUUID().toString();
        this.transitionStyle = builder.transitionStyle;
    }

    public static Builder getBuilder(){
        return new Builder();
    }

    /**
     * Unset fields keep Java defaults (null, false, 0), except shouldInitView and attached, which
     * start true, and transitionStyle, which starts as DEFAULT.
     */
    public static class Builder{
        private String projectID;
        private String moduleName;
        private HashMap<String, Serializable> launchOptions;
        private boolean shouldInitView = true;
        private boolean emptyProgressDialog;
        private int launchImageId;
        /**
         * This field is public, so it can be set directly as well as through its setter.
         */
        public boolean launchImageCustomImpl;
        private TransitionStyle transitionStyle = TransitionStyle.DEFAULT;
        private boolean transparentContainer = false;
        private boolean cache;
        private boolean attached = true;
        private boolean preload;

        public Builder setModuleName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        public Builder setProjectID(String projectID) {
            this.projectID = projectID;
            return this;
        }

        public Builder setShouldInitView(boolean shouldInitView) {
            this.shouldInitView = shouldInitView;
            return this;
        }

        public Builder setTransparentContainer(boolean val){
            this.transparentContainer = val;
            return this;
        }

        public Builder setLaunchOptions(HashMap<String, Serializable> launchOptions) {
            this.launchOptions = launchOptions;
            return this;
        }

        public Builder setLaunchImageCustomImpl(boolean launchImageCustomImpl) {
            this.launchImageCustomImpl = launchImageCustomImpl;
            return this;
        }

        public Builder setEmptyProgressDialog(boolean emptyProgressDialog){
            this.emptyProgressDialog = emptyProgressDialog;
            return this;
        }

        public Builder setLaunchImageId(int launchImageId){
            this.launchImageId = launchImageId;
            return this;
        }

        public Builder setTransitionStyle(TransitionStyle transitionStyle){
            this.transitionStyle = transitionStyle;
            return this;
        }

        public Builder setCache(boolean cache) {
            this.cache = cache;
            return this;
        }

        public Builder setAttached(boolean attached) {
            this.attached = attached;
            return this;
        }

        public Builder setPreload(boolean preload) {
            this.preload = preload;
            return this;
        }

        /**
         * No field is checked; InitFlow dereferences projectID, so set it before building an
         * initer for a flow.
         */
        public ReactIniter build(){
            return new ReactIniter(this);
        }
    }

    /**RN容器的转场样式*/
    public enum TransitionStyle {
        DEFAULT,
        FROM_TOP;

        /**
         * Underscores are removed from the constant names only, then names are compared ignoring
         * case: "fromTop" or "FROMTOP" give FROM_TOP, while "from_top" or null fall through to
         * DEFAULT.
         */
        public static TransitionStyle parse(String styleText) {
            for (TransitionStyle transitionStyle : TransitionStyle.values()) {
                if (transitionStyle.name().replaceAll("_", "").equalsIgnoreCase(styleText)) {
                    return transitionStyle;
                }
            }
            return DEFAULT;
        }
    }

}
