/*
 * Base edit style with a title and an editable flag, stored on objects as an annotation under a
 * fixed key and read back by getStyle; copyTo moves both settings onto another style.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.metadata.Annotated;

public class Style {

	/**
	 * Same text as StringObjectEditStyles.EDIT_STYLE_NS, so both getStyle methods read the same
	 * annotation.
	 */
	public static final String EDIT_STYLE_NS = "com.ixnovia.marshalling.objects.editStyle";

	private String title = "";
	private boolean editable = true;

	public Object annotate(Object annotated) {
		return AnnotatedObjectFactory.annotate(annotated, this, EDIT_STYLE_NS);
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public static Style getStyle(Object object) {
		if (!(object instanceof Annotated)) {
			return new Style();
		}
		Object annot = ((Annotated)object).getAnnotation(EDIT_STYLE_NS);
		if (annot == null) {
			return new Style();
		}
		return (Style)annot;
	}

	public Style copyTo(Style target) {
		target.setTitle(getTitle());
		target.setEditable(isEditable());
		return target;
	}
}
