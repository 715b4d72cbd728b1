/*
 * Attaches annotation objects to arbitrary values. Objects that already implement Annotated get
 * the value set on them directly; any other object is wrapped in a JDK dynamic proxy whose
 * AnnotatedObjectInvocationHandler stores the annotations. adopt copies every namespaced
 * annotation of one object onto another by calling annotate once per namespace.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.proxy.ProxyUtils;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.proxies.ProxiedObject;

import java.lang.reflect.Proxy;

public class AnnotatedObjectFactory {

	/**
	 * Returns toBeAnnotated unchanged when annotated is not Annotated. Otherwise the result may be
	 * a new proxy, so callers must keep the returned reference.
	 */
	public static Object adopt(Object toBeAnnotated, Object annotated) {
        if (!(annotated instanceof Annotated)) return toBeAnnotated;
        Annotated annot = (Annotated) annotated;
        String[] nss = annot.getNamespaces();
        for (int i = 0; i < nss.length; i++) {
            String ns = nss[i];
            // The empty namespace stands for the default annotation, so it goes through the
            // two-argument annotate, which passes a null namespace. Once the first call has
            // wrapped a plain object, the result is Annotated, so later iterations set values on
            // that same proxy instead of nesting proxies.
            if ("".equals(ns)) toBeAnnotated = annotate(toBeAnnotated, annot.getAnnotation());
            else toBeAnnotated = annotate(toBeAnnotated, annot.getAnnotation(ns), ns);
        }
        return toBeAnnotated;
    }

    public static Object annotate(Object wrapped, Object annotation) {
        return annotate(wrapped, annotation, null);
    }
    
    /**
     * A null namespace targets the default annotation slot, and any other string targets that
     * named slot.
     */
    public static Object annotate(Object wrapped, Object annotation, String namespace) {
        if (wrapped instanceof Annotated) {
            if (namespace == null) ((Annotated) wrapped).setAnnotation(annotation);
            else ((Annotated) wrapped).setAnnotation(namespace, annotation);
            return wrapped;
        }
        // The proxy implements only interfaces, so the result can be cast to the interfaces
        // returned by ProxyUtils.getAllInterfaces plus Annotated, but never to the wrapped
        // object's concrete class.
        Class[] original = ProxyUtils.getAllInterfaces(wrapped.getClass());
        Class[] appended = new Class[original.length + 1];
        System.arraycopy(original, 0, appended, 0, original.length);
        appended[appended.length - 1] = Annotated.class;
        Object proxyObject = Proxy.newProxyInstance(
            AnnotatedObjectFactory.class.getClassLoader(),
            appended,
            new AnnotatedObjectInvocationHandler(wrapped, annotation, namespace)
        );
        // Passes the new proxy to a ProxiedObject through setProxyObject, so the wrapped object is
        // given the reference callers will actually hold.
        if (wrapped instanceof ProxiedObject) ((ProxiedObject) wrapped).setProxyObject(proxyObject);
        return proxyObject;
    }
    
}
