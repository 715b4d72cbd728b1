package com.ixnovia.repository;

/**
 * This exception is thrown when an unmarshalled annotation document is retrieved
 */
public class NotMarshalledAnnotationException extends RuntimeException
{
    /**
     * The three paths are kept as given, so any of them may be null; the message then reads "null"
     * for that part.
     */
    final String namespace;
    final String docPath;
    final String annotDocPath;

    /**
     * The message joins all three values, for example "Namespace:ns Doc:/a.xml
     * ADoc:/.annotations/a.xml".
     */
    public NotMarshalledAnnotationException(String namespace, String docPath, String annotDocPath) {
        super("Namespace:" + namespace + " Doc:" + docPath + " ADoc:" + annotDocPath);
        this.namespace = namespace;
        this.docPath = docPath;
        this.annotDocPath = annotDocPath;
    }
    
    /**
     * @return the path of the document being annotated
     */
    public String getAnnotatedDocumentPath(){
        return docPath;
    }
    
    /**
     * @return the path of the annotation document
     */
    public String getAnnotationDocumentPath(){
        return annotDocPath;
    }
}
