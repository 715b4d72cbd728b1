/*
 * Refers to a state machine model by where it lives: a path or document link to a UML model, the
 * machine's dotted name inside that model, and a diagram image link. These four values are read
 * and written as annotations in their own namespaces, and each change is sent to the registry,
 * which is added as a listener. Model methods go to the machine found through the registry and
 * cached in a transient field; changing the path, link or name clears that cache so the next call
 * resolves it again.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.model.Comment;
import com.ixnovia.model.CompositeState;
import com.ixnovia.model.Entity;
import com.ixnovia.model.Extension;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelElement;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Namespace;
import com.ixnovia.model.StateMachine;
import com.ixnovia.model.Transition;
import com.ixnovia.repository.DocumentLink;

import java.util.ArrayList;
import java.util.Collection;

public class ModelReference extends AnnotatedImpl implements Entity,StateMachine{

	private static final String PATH_ANNOTATION_NAMESPACE = "UML model path";
	private static final String LINK_ANNOTATION_NAMESPACE = "UML model link";
	private static final String SMMODEL_ANNOTATION_NAMESPACE = "state machine name";
	private static final String DIAGRAM_IMAGE_NAMESPACE = "diagram image link";

	private String path;
	private DocumentLink link;
	private String smmodel;
	private DocumentLink image;
	/**
	 * Neither the registry nor the cached machine is serialized; after deserialization setRegistry
	 * has to run before any model call resolves the machine.
	 */
	private transient UMLModelRegistry register;
	private transient StateMachine delegate;
	
	
	/**
	 * Leaves every field null; setRegistry must be called before the machine can be resolved.
	 */
	public ModelReference(){
	}
	
	public ModelReference(UMLModelRegistry register, String path, DocumentLink link, String smmodel, DocumentLink image){
		this.path = path;
		this.link = link;
		this.smmodel = smmodel;
		this.register = register;
		this.image = image;
		// Registering the registry as a listener lets it receive every fireAnnotationSet below.
		addAnnotatedListener(register);
	}

	public String getPath() {
		return path;
	}

	public DocumentLink getLink() {
		return link;
	}

	public String getStateMachineModelName() {
		return smmodel;
	}

	public DocumentLink getImage(){
		return image;
	}

	/**
	 * Each own namespace returns a newly built marshalling object around the field; other
	 * namespaces go to the superclass.
	 */
	public Object getAnnotation(String namespace) {
		if(LINK_ANNOTATION_NAMESPACE.equals(namespace))
			return MarshallingUtils.newDocumentObject(link);
		if(PATH_ANNOTATION_NAMESPACE.equals(namespace))
			return MarshallingUtils.newStringObject(path);
		if(SMMODEL_ANNOTATION_NAMESPACE.equals(namespace))
			return MarshallingUtils.newStringObject(smmodel);
		if(DIAGRAM_IMAGE_NAMESPACE.equals(namespace))
			return MarshallingUtils.newDocumentObject(image);
		return super.getAnnotation(namespace);
	}

	public void setAnnotation(String namespace, Object annotation) {
		if(LINK_ANNOTATION_NAMESPACE.equals(namespace)){
			if(annotation == null)
				link = null;
			else if(annotation instanceof DocumentObject){
				DocumentObject doc = (DocumentObject)annotation;
				link = doc.getLink();
			}else
				throw new IllegalArgumentException(
					LINK_ANNOTATION_NAMESPACE + " annotation namespace accepts document link only.");
			// A new link may point to another model, so the cached machine is dropped.
			delegate = null;
			fireAnnotationSet(namespace, null, annotation);
		}else if(PATH_ANNOTATION_NAMESPACE.equals(namespace)){
			if(annotation == null)
				path = null;
			else if(annotation instanceof StringObject)
				path = annotation.toString();
			else
				throw new IllegalArgumentException(
					PATH_ANNOTATION_NAMESPACE + " annotation namespace accepts document link only.");
			delegate = null;
			fireAnnotationSet(namespace, null, annotation);
		}else if(DIAGRAM_IMAGE_NAMESPACE.equals(namespace)){
			if(annotation == null)
				image = null;
			else if(annotation instanceof DocumentObject){
				DocumentObject doc = (DocumentObject)annotation;
				image = doc.getLink();
			}else
				throw new IllegalArgumentException(
					DIAGRAM_IMAGE_NAMESPACE + " annotation namespace accepts document link only.");
			// The image does not affect which machine is used, so the cache is kept.
			fireAnnotationSet(namespace, null, annotation);
		}else if(SMMODEL_ANNOTATION_NAMESPACE.equals(namespace)){
			smmodel = annotation.toString();
			delegate = null;
			fireAnnotationSet(namespace, null, annotation);
		}else
			super.setAnnotation(namespace, annotation);
	}

	/**
	 * Lists only the four namespaces handled here.
	 */
	public String[] getNamespaces() {
		Collection col = new ArrayList();
		col.add(PATH_ANNOTATION_NAMESPACE);
		col.add(LINK_ANNOTATION_NAMESPACE);
		col.add(SMMODEL_ANNOTATION_NAMESPACE);
		col.add(DIAGRAM_IMAGE_NAMESPACE);
		return (String[])col.toArray(new String[col.size()]);
	}
	
	/**
	 * A non-empty path wins over the link; if the named machine is not in the model,
	 * IllegalStateException is thrown.
	 */
	StateMachine getDelegate() {
		if(delegate == null){
			Model uml = path != null && !"".equals(path) ? register.getUMLModelFromCache(path) : register.getUMLModelFromCache(link);
			delegate = findSMModel(uml);
			if(delegate == null) throw new IllegalStateException("Cannot find the "+smmodel+" state machine model in UML model "+uml.getName()+" (id="+uml.getId()+")");
		}
		return delegate;
	}

	/**
	 * Prefers the link over the path and returns null, rather than throwing, when the machine is
	 * not found.
	 */
	StateMachine findDelegate() {
		if(delegate == null){
			Model uml = link != null ? register.getUMLModelFromCache(link) : register.getUMLModelFromCache(path);
			delegate = findSMModel(uml);
		}
		return delegate;
	}

	private StateMachine findSMModel(Model uml) {
		// smmodel is read as a '.'-separated name in the model hierarchy, limited to StateMachine
		// elements.
		return (StateMachine) uml.getElementFromHierarchy(smmodel, '.', StateMachine.class);
	}

	public CompositeState getTop() {
		return getDelegate().getTop();
	}

	public Transition[] getTransitions() {
		return getDelegate().getTransitions();
	}

	public ModelElement getContext() {
		return getDelegate().getContext();
	}

	public Comment getComment() {
		return getDelegate().getComment();
	}

	public Namespace getNamespace() {
		return getDelegate().getNamespace();
	}

	public Model getModel() {
		return getDelegate().getModel();
	}

	public Extension getExtension() {
		return getDelegate().getExtension();
	}

	public boolean isReference() {
		return getDelegate().isReference();
	}

	public Object accept(ModelVisitor vis, Object data) {
		return getDelegate().accept(vis, data);
	}

	/**
	 * Name and id are both the configured machine name, so neither needs the machine to be
	 * resolved.
	 */
	public String getName() {
		return smmodel;
	}

	public String getDescription(){
		return getDelegate().getDescription();
	}

	public String getId() {
		return getName();
	}

	public void setRegistry(UMLModelRegistry umlModelRegistry) {
		register = umlModelRegistry;
		addAnnotatedListener(register);
	}

	/**
	 * Returns this only when it is an instance of the requested class, otherwise null.
	 */
	public Object narrow(Class cls) {
		if(cls.isInstance(this)) return this;
		return null;
	}
}
