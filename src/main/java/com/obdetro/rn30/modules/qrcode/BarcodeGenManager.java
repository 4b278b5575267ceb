package com.obdetro.rn30.modules.qrcode;

import com.facebook.rn30.react.uimanager.PixelUtil;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.modules.qrcode.BarcodeImageView;

import javax.annotation.Nullable;

/**
 * rn30 twin of the RNXBarCodeView manager. Holds only the most recent view instance; the type and
 * content fields are shared by every view this manager creates.
 */
public class BarcodeGenManager extends SimpleViewManager<BarcodeImageView> {
    private static final String REACT_CLASS = "RNXBarCodeView";
    private BarcodeImageView mImageView;
    private static final String DEFAULT_TYPE = "QRCode";
    private String type = DEFAULT_TYPE;
    private String content = "";

    @ReactProp(name = "codeType")
    public void setCodeType(BarcodeImageView barcodeView, @Nullable String type) {
        // A null type is ignored, leaving the view's previous type.
        if (type != null) {
            this.type = type;
            barcodeView.setType(type);
        }
    }

    @ReactProp(name = "codeContent")
    public void setContent(BarcodeImageView barcodeView, @Nullable String content) {
        // A null content is ignored and the previous content stays.
        if (content != null) {
            this.content = content;
            barcodeView.setContent(content);
        }
    }

    @ReactProp(name = "height")
    public void setHight(BarcodeImageView barcodeView, @Nullable float hight) {
        // A height of 0 is treated as unset and leaves the previous value in place.
        if(hight != 0) {
            // Converts density-independent units to whole pixels, truncating any fraction.
            barcodeView.setImageHeight((int)PixelUtil.toPixelFromDIP(hight));
        }
    }

    @ReactProp(name = "scale")
    public void setScale(BarcodeImageView barcodeView, boolean scale) {
        barcodeView.setScale(scale);
    }

    @ReactProp(name = "width")
    public void setWidth(BarcodeImageView barcodeView, @Nullable float width) {
        // Like height, 0 leaves the width unchanged; for example, 100 dp at density 2.0 becomes
        // 200 px.
        if(width != 0) {
            barcodeView.setImageWidth((int)PixelUtil.toPixelFromDIP(width));
        }
    }

    @Override
    public BarcodeImageView createViewInstance(ThemedReactContext themedReactContext) {
        // Each new view replaces the one held here.
        mImageView = new BarcodeImageView(themedReactContext);
        return mImageView;
    }

    /**
     * Rendering waits until all props of a batch are applied, so one update renders once.
     */
    @Override
    protected void onAfterUpdateTransaction(BarcodeImageView view) {
        super.onAfterUpdateTransaction(view);
        // Renders with the content last set for this view.
        view.render(view.getContent());
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
