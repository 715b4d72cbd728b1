/*
 * Implements the behaviour of the annotation proxies built by AnnotatedObjectFactory. Calls to the
 * Annotated methods are answered from a default annotation field and a namespace-keyed map, while
 * other calls are forwarded reflectively to the wrapped instance. A two-argument marshall call is
 * also forwarded, and the element it returns is then extended with one annotation child per stored
 * annotation. Interception matches on method name, so a wrapped interface method that shares one
 * of these names is handled here instead of by the instance.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.objects.impl.BeanMarshallerImpl;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AnnotatedObjectInvocationHandler implements InvocationHandler,Serializable {

    /**
     * The wrapped target: calls not intercepted in invoke are forwarded to it, and toString is
     * taken from it.
     */
    private Object instance;
    /**
     * Default (unnamespaced) annotation, which getNamespaces reports under the empty string.
     */
    private Object annotation;
    
    // namespace to annotation
    private Map annotations = new HashMap();
    
    /**
     * Stores the first annotation either as the default or under the given namespace, mirroring
     * how AnnotatedObjectFactory.annotate treats a null namespace.
     */
    public AnnotatedObjectInvocationHandler(Object instance, Object annotation, String namespace) {
        this.instance = instance;
        if (namespace != null) annotations.put(namespace, annotation);
        else this.annotation = annotation;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("getAnnotation".equals(method.getName())) {
            // getAnnotation() and getAnnotation(null) both return the default, and a namespace
            // missing from the map yields null.
            if (args == null || args[0] == null) return annotation;
            return annotations.get(args[0]);
        }
        if ("getNamespaces".equals(method.getName())) {
            List nss = new ArrayList();
            nss.addAll(annotations.keySet());
            // The default is listed as "" only when it is non-null, which is the value
            // AnnotatedObjectFactory.adopt maps back to the default slot.
            if (annotation != null) nss.add("");
            return (String[]) nss.toArray(new String[nss.size()]);
        }
        if ("getAnnotatedObject".equals(method.getName())) {
            return instance;
        }
        if ("toString".equals(method.getName()) && method.getParameterTypes().length == 0) {
            return toString();
        }
        // With one argument the default is replaced, even by null. With a namespace, a null value
        // removes the entry, so that namespace also disappears from getNamespaces.
        if ("setAnnotation".equals(method.getName())) {
            if (args.length == 1) annotation = args[0];
            else if (args[1] != null) annotations.put(args[0], args[1]);
            else annotations.remove(args[0]);
            return null;
        }
        // Only a marshall(Document, InstanceTable or null) call gets annotations appended; other
        // marshall overloads fall through to plain forwarding.
        if ("marshall".equals(method.getName())
        && method.getParameterTypes().length == 2
        && (args[0] instanceof Document)
        && (args[1] == null || args[1] instanceof InstanceTable)) {
            Element result;
            try {
                // The wrapped object builds its own element first, and that result is cast to
                // Element before the annotations are added to it.
                result = (Element) method.invoke(instance, args);
            } catch (InvocationTargetException e) {
                // Unwrapping makes the proxy throw the target's own exception, just as a direct
                // call would.
                throw e.getTargetException();
            }
            return marshall((Document) args[0], (InstanceTable) args[1], result);
        }
        // Any other call, including equals and hashCode, goes to the wrapped instance with the
        // proxy's arguments.
        try {
            return method.invoke(instance, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    public String toString() {
        return instance.toString();
    }
    
    /**
     * Appends the default annotation first, then each namespaced one in HashMap iteration order,
     * which is unspecified. It returns the element that the wrapped object produced.
     */
    private Element marshall(Document doc, InstanceTable table, Element element) throws MarshallingException {
        if (annotation != null) {
            element.appendChild(marshallAnnotation(doc, table, element, annotation, null));
        }
        Iterator iterator = annotations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            element.appendChild(marshallAnnotation(doc, table, element, entry.getValue(), (String) entry.getKey()));
        }
        return element;
    }
    
    /**
     * Builds an annotation element that holds the annotation's own marshalled element, and leaves
     * out the namespace attribute for the default annotation.
     */
    private Element marshallAnnotation(Document doc, InstanceTable table, Element element, Object annotation, String namespace) throws MarshallingException {
        Element e = doc.createElement("annotation");
        // Annotations that cannot marshall themselves are wrapped in BeanMarshallerImpl, so any
        // bean can be written.
        if (!(annotation instanceof Marshalled)) annotation = new BeanMarshallerImpl(annotation);
        Element ae = ((Marshalled) annotation).marshall(doc, table);
        e.appendChild(ae);
        if (namespace != null) e.setAttribute("namespace", namespace);
        // The caller appends the returned element again, but DOM appendChild first removes a node
        // that is already present, so each annotation appears once.
        element.appendChild(e);
        return e;
    }
    
}
