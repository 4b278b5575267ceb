package app.push;

/**
 * Interceptors run in the order they were added; the first one that returns true stops the rest.
 */
public interface MessageInterceptor {

    /**
     * 消息拦截
     *
     * @param type {@link MessageCenter#TYPE_CLICK}
     *             {@link MessageCenter#TYPE_ARRIVE}
     *             {@link MessageCenter#TYPE_RECEIVE}
     * @param messageType 注册时的推送类型
     * @return true 拦截 false不拦截
     */
    boolean intercept( int type,
                       String messageType, PushMessage message);
}
