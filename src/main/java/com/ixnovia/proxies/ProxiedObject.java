package com.ixnovia.proxies;

/**
 * An object that may stand behind a proxy: it hands out the proxy in place of itself.
 */
public interface ProxiedObject {

    /** The proxy set for this object, or null. */
    public Object getProxyObject();

    /** The object behind the proxy. */
    public Object getRealObject();

    /**
     * The object set here is what getProxyObject returns afterwards.
     */
    public void setProxyObject(Object proxy);
}
