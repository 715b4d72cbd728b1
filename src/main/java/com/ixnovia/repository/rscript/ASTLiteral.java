package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.LiteralFactory;

/**
 * An integer, floating point, character or string literal, or a boolean or null literal child; pushes its value.
 */
public class ASTLiteral extends SimpleNode {
    public ASTLiteral(int id) {
        super(id);
    }

    public ASTLiteral(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /** Token kind and text of the literal; unused when the child is a boolean or null literal. */
    int kind;
    String image;

    public void interpret() throws InterpreterException {
        // A boolean or null literal child pushes its own value; kind and image are not read then.
        if (jjtGetNumChildren() > 0) {
            jjtGetChild(0).interpret();
            return;
        }
        Object value;
        switch (kind) {
            // The image is the token text, handed unparsed to LiteralFactory.
            case JavaParserConstants.INTEGER_LITERAL:
                value = LiteralFactory.newInteger(image);
                break;
            case JavaParserConstants.FLOATING_POINT_LITERAL:
                value = LiteralFactory.newFloat(image);
                break;
            case JavaParserConstants.CHARACTER_LITERAL:
                value = LiteralFactory.newCharacter(image);
                break;
            // Any other kind, string literals among them, goes to newString with the image as
            // given.
            default:
                value = LiteralFactory.newString(image);
                break;
        }
        Interpreter.getInterpreter().getStack().push(value);
    }
}
