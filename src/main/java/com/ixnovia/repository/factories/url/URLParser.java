/*
 * Parses a repository URL string with a small grammar of regex terminals and nonterminals, then
 * reads the resulting node tree to answer queries. A URL is one or more implementation configs
 * followed by an optional slash path. Each config is an id, optional bracketed param=value pairs,
 * a colon and an optional '//', '//[' or ']' token. The constructor runs ParserHelper.parseRoot
 * over the whole string once and keeps the UrlNode root, and every getter reads that tree. The
 * node classes also accept a UrlVisitor, and acceptChildren passes one data object through the
 * child visits in order.
 */
package com.ixnovia.repository.factories.url;

import com.ixnovia.repository.factories.url.parser.ASTNode;
import com.ixnovia.repository.factories.url.parser.Buffer;
import com.ixnovia.repository.factories.url.parser.BufferNotConsumedException;
import com.ixnovia.repository.factories.url.parser.GrammarElement;
import com.ixnovia.repository.factories.url.parser.Multiplicity;
import com.ixnovia.repository.factories.url.parser.NonTerminal;
import com.ixnovia.repository.factories.url.parser.Parser;
import com.ixnovia.repository.factories.url.parser.ParserHelper;
import com.ixnovia.repository.factories.url.parser.Reference;
import com.ixnovia.repository.factories.url.parser.SourceDoesNotMatchException;
import com.ixnovia.repository.factories.url.parser.Terminal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLParser {
	/**
	 * Matches one or more units, each either any character except ']', '\' and '=', or one of the
	 * escapes '\]', '\=' and '\\', so a param or value can hold those three characters only when
	 * escaped.
	 */
	static String confpairPattern = "(([^\\]\\\\=])|(\\\\\\])|(\\\\=)|(\\\\\\\\))+";

	static Terminal param = new Terminal(confpairPattern, new ParamNode());
		
	/**
	 * Same pattern as param; only the node type differs, so a ConfPairNode holds a ParamNode and a
	 * ValueNode at fixed positions.
	 */
	static Terminal value = new Terminal(confpairPattern, new ValueNode());
	static Terminal implid = new Terminal("[a-zA-Z0-9_-]+", new ImplIdNode());
	static Terminal leftsq = new Terminal("\\[", new GenericTokenNode("leftsq"));
	static Terminal rightsq = new Terminal("\\]", new GenericTokenNode("rigthsq"));
	static Terminal eq = new Terminal("=", new GenericTokenNode("eq"));
	static Terminal colon = new Terminal(":", new GenericTokenNode("colon"));
	/**
	 * Optional token after an implconf's colon: '//' with an optional '[', or a lone ']'.
	 */
	static Terminal postcolon = new Terminal("//(\\[)?|\\]", new GenericTokenNode("postcolon"));
	/**
	 * A step is a '/' followed by any run of non-slash characters, possibly none, so '//' yields
	 * an empty step.
	 */
	static Terminal step = new Terminal("[/][^/]*", new StepNode());
	
	/**
	 * Fixed five-token sequence '[' param '=' value ']'; ConfPairNode reads param and value by
	 * their positions 1 and 3 in it.
	 */
	static NonTerminal confpair = 
		new NonTerminal(new Parser[][] {{leftsq.parser(Multiplicity.ONE), 
										param.parser(Multiplicity.ONE), 
										eq.parser(Multiplicity.ONE), 
										value.parser(Multiplicity.ONE),
										rightsq.parser(Multiplicity.ONE)}}, new ConfPairNode());
	
	/**
	 * One implementation config, e.g. 'h[k=v]://' is implid 'h', one pair, the colon and the '//'
	 * postcolon.
	 */
	static NonTerminal implconf = 
		new NonTerminal(	new Parser[][] {{implid.parser(Multiplicity.ONE), 
											confpair.parser(Multiplicity.ZERO_OR_MORE), 
											colon.parser(Multiplicity.ONE),
											postcolon.parser(Multiplicity.ZERO_OR_ONE)}},
											
							new ImplConfNode());
	/**
	 * Handed to the path NonTerminal and used inside its own alternatives, so a path is a step
	 * followed by a path, or a single step.
	 */
	static Reference pathRef = new Reference();
	static NonTerminal path = 
		new NonTerminal(pathRef, new Parser[][] {{step.parser(Multiplicity.ONE), 
												  pathRef.parser(Multiplicity.ONE)},											   
												  {step.parser(Multiplicity.ONE)}},
												  new PathNode());
		
	static final NonTerminal url = new NonTerminal(new Parser[][] {{implconf.parser(Multiplicity.ONE_OR_MORE), 
								 												path.parser(Multiplicity.ZERO_OR_ONE)}}, 
								 	new UrlNode());
	
	/**
	 * Set once by the constructor; all getters read from it.
	 */
	private final UrlNode root;

	public abstract static class UrlAstNode extends ASTNode {
		protected final String id;
		
		public UrlAstNode(String id) {
			this.id = id;
		}
				
		@SuppressWarnings("unchecked")
		public UrlAstNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, parsedSource);
			this.id = id;
		}

		public String toString() {
			return id;
		}
		public abstract Object accept(UrlVisitor vis, Object data); 
		
		/**
		 * Visits only UrlAstNode children, skipping raw text kids, and feeds each visit's result
		 * in as the next visit's data, returning the last one.
		 */
		public Object acceptChildren(UrlVisitor vis, Object data) {
			for(Iterator iter = kids.iterator(); iter.hasNext(); ) {
				Object o = iter.next();
				if (o instanceof UrlAstNode) {
					data = ((UrlAstNode)o).accept(vis, data);
				}
			}
			return data;
		}
	}
	
	public static class GenericTokenNode extends UrlAstNode {
		public GenericTokenNode(String id) {
			super(id);
		}
				
		@SuppressWarnings("unchecked")
		public GenericTokenNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, id, parsedSource);
		}

			
		/**
		 * Builds a node of the same type and id around the given grammar element, children and
		 * matched text; each node class repeats this so the result keeps its concrete type.
		 */
		public ASTNode clone(GrammarElement ge, List astKids, String parsedSource) {
			return new GenericTokenNode(ge, astKids, id, parsedSource);
		}

		public Object accept(UrlVisitor vis, Object data) {
			return vis.visit(this, data);
		}
	}
	
	public static class StepNode extends EscapingNode {
		public StepNode() {
			super("step");
		}
		
		
		@SuppressWarnings("unchecked")
		public StepNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, id, parsedSource);
		}

			
		public ASTNode clone(GrammarElement ge, List astKids, String parsedSource) {
			return new StepNode(ge, astKids, id, parsedSource);
		}

		public Object accept(UrlVisitor vis, Object data) {
			return vis.visit(this, data);
		}
		
		public String getStep() {
			// Unescapes first, then drops the leading '/', e.g. '/docs' gives 'docs' and '/' gives
			// ''.
			return getValue().substring(1);
		}
	}
	
	public static abstract class EscapingNode extends UrlAstNode {
		private static Pattern repl = Pattern.compile("\\\\(.)");
		protected EscapingNode(String id) {
			super(id);
		}
		
		@SuppressWarnings("unchecked")
		protected EscapingNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, id, parsedSource);
		}

		// Removes backslash escapes: each "\x" becomes "x".
		public String getValue() {
			// The first child is the raw text matched by the terminal.
			String value = (String) kids.get(0);
			StringBuffer buf = new StringBuffer();
			Matcher m = repl.matcher(value);
			for(boolean result = m.find(); result; result = m.find()) {
			    // '$1' inserts the captured character, e.g. 'a\]b' becomes 'a]b' and a doubled
			    // backslash becomes one.
			    m.appendReplacement(buf, "$1");
			}
			m.appendTail(buf);
			return buf.toString();
		}
	}
	
	public static class ParamNode extends EscapingNode {
		public ParamNode() {
			super("param");
		}
		
		
		@SuppressWarnings("unchecked")
		public ParamNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, id, parsedSource);
		}

			
		public ASTNode clone(GrammarElement ge, List astKids, String parsedSource) {
			return new ParamNode(ge, astKids, id, parsedSource);
		}

		public Object accept(UrlVisitor vis, Object data) {
			return vis.visit(this, data);
		}

		public String getParameter() {
			return getValue();
		}
	}
	
	
	public static class ValueNode extends EscapingNode {
		public ValueNode() {
			super("value");
		}
		
		
		@SuppressWarnings("unchecked")
		public ValueNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, id, parsedSource);
		}

			
		public ASTNode clone(GrammarElement ge, List astKids, String parsedSource) {
			return new ValueNode(ge, astKids, id, parsedSource);
		}

		public Object accept(UrlVisitor vis, Object data) {
			return vis.visit(this, data);
		}
	}
	
	
	public static class ImplIdNode extends EscapingNode {
		public ImplIdNode() {
			super("implid");
		}
		
		
		@SuppressWarnings("unchecked")
		public ImplIdNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, id, parsedSource);
		}

			
		public ASTNode clone(GrammarElement ge, List astKids, String parsedSource) {
			return new ImplIdNode(ge, astKids, id, parsedSource);
		}

		public Object accept(UrlVisitor vis, Object data) {
			return vis.visit(this, data);
		}

		public Object getImplId() {
			return getValue();
		}
	}
	
	
	public static class ConfPairNode extends UrlAstNode {
		public ConfPairNode() {
			super("confpair");
		}
				
		@SuppressWarnings("unchecked")
		public ConfPairNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, id, parsedSource);
		}

			
		public ASTNode clone(GrammarElement ge, List astKids, String parsedSource) {
			return new ConfPairNode(ge, astKids, id, parsedSource);
		}

		public Object accept(UrlVisitor vis, Object data) {
			return vis.visit(this, data);
		}
		
		public String getParameter() {
			// Index 1 is the param slot in the '[' param '=' value ']' sequence; the value sits at
			// index 3.
			return ((ParamNode) kids.get(1)).getParameter();
		}
		
		public String getValue() {
			return ((ValueNode) kids.get(3)).getValue();
		}
	}
	
	public static class ImplConfNode extends UrlAstNode {
		public ImplConfNode() {
			super("implconf");
		}
		
		
		@SuppressWarnings("unchecked")
		public ImplConfNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, id, parsedSource);
		}

			
		public ASTNode clone(GrammarElement ge, List astKids, String parsedSource) {
			return new ImplConfNode(ge, astKids, id, parsedSource);
		}

		public Object accept(UrlVisitor vis, Object data) {
			return vis.visit(this, data);
		}

		public String getImplId() {
			return ((ImplIdNode) kids.get(0)).getValue();
		}
		
		/**
		 * Collects every ConfPairNode child; a repeated parameter keeps the last value, e.g.
		 * '[a=1][a=2]' gives a=2.
		 */
		public Properties getParams() {
			Properties props = new Properties();
			for (int i = 0; i < kids.size(); i++) {
				Object o = kids.get(i);
				if (o instanceof ConfPairNode)  {
					ConfPairNode pair = (ConfPairNode) o;
					props.setProperty(pair.getParameter(), pair.getValue());
				}
			}
			return props;
		}
	}
	
	public static class PathNode extends UrlAstNode {
		public PathNode() {
			super("path");
		}
		
		
		@SuppressWarnings("unchecked")
		public PathNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, id, parsedSource);
		}

			
		public ASTNode clone(GrammarElement ge, List astKids, String parsedSource) {
			return new PathNode(ge, astKids, id, parsedSource);
		}

		public Object accept(UrlVisitor vis, Object data) {
			return vis.visit(this, data);
		}

		public String getPath() {
			StringBuffer sb = new StringBuffer();
			// Re-adds the '/' that getStep removed and recurses into the nested path, e.g. steps
			// '/a' and '/b' give '/a/b'.
			sb.append('/').append(((StepNode) kids.get(0)).getStep()); 
			if (kids.size() == 2) {
				sb.append(((PathNode) kids.get(1)).getPath());
			}
			return sb.toString();
		}
	}
	
	public static class UrlNode extends UrlAstNode {
		public UrlNode() {
			super("url");
		}
		
		
		@SuppressWarnings("unchecked")
		public UrlNode(GrammarElement grammarElement, List kids, String id, String parsedSource) {
			super(grammarElement, kids, id, parsedSource);
		}

			
		public ASTNode clone(GrammarElement ge, List astKids, String parsedSource) {
			return new UrlNode(ge, astKids, id, parsedSource);
		}

		public Object accept(UrlVisitor vis, Object data) {
			return vis.visit(this, data);
		}

		public String getPath() {
			// The path, when present, is the last child because the url rule puts it after all
			// implconfs.
			Object last = kids.get(kids.size() - 1);
			if (last instanceof PathNode) {
				return ((PathNode)last).getPath();
			} else {
				return "";
			}
		}

		/**
		 * One RepositoryURLConfig per ImplConfNode child, in URL order.
		 */
		public RepositoryURLConfig[] getConfigs() {
			ArrayList confs = new ArrayList();
			for(int i = 0; i < kids.size(); i++) {
				Object o = kids.get(i);
				if (o instanceof ImplConfNode) {
					ImplConfNode confNode = (ImplConfNode) o;						
					confs.add(new RepositoryURLConfig(confNode.getImplId(), confNode.getParams()));
				} 
			}
			return (RepositoryURLConfig[]) confs.toArray(new RepositoryURLConfig[confs.size()]);
		}

		public UrlNode(String id) {
			super(id);
		}

		// The first implementation config is the protocol, so the host part starts after it.
		public String getHostPart() {
			StringBuffer sb = new StringBuffer();
			for(int i = 1; i < kids.size(); i++) {
				Object o = kids.get(i);
				if (o instanceof ImplConfNode) {
					// Appends the exact matched text of each later implconf, e.g. for 'a:b[x=y]:'
					// this yields 'b[x=y]:'.
					sb.append(((ImplConfNode) o).getParsedSource());
				}
			}
			return sb.toString();
		}
		
		/**
		 * Keyed by implementation id in URL order; a repeated id replaces the earlier params but
		 * keeps the first position, as LinkedHashMap does on re-insertion.
		 */
		public LinkedHashMap getConfigsAsMap() {
			LinkedHashMap res = new LinkedHashMap();
			for (int i = 0; i < kids.size(); i++) {
				Object o = kids.get(i);
				if (o instanceof ImplConfNode) {
					ImplConfNode confNode = (ImplConfNode) o;
					res.put(confNode.getImplId(), confNode.getParams());
				}
			}
			return res;
		}
	} 

	
	/**
	 * Parses the whole string at once; on a parse failure the declared exception propagates and no
	 * parser is created.
	 */
	public URLParser(String urlSource) throws SourceDoesNotMatchException, BufferNotConsumedException {
		root = (UrlNode) ParserHelper.parseRoot(url, new Buffer(urlSource));
	}
	

	public RepositoryURLConfig[] getRepositoryURLConfigs() {
		return root.getConfigs();
	}

	public String getPath() {
		return root.getPath();
	}

	/**
	 * No port is read from the URL; this always returns -1.
	 */
	public int getPort() {
		return -1;
	}

	/**
	 * The first config's implementation name, e.g. 'a' for 'a:b:/p'.
	 */
	public String getProtocol() {
		return getRepositoryURLConfigs()[0].getRepositoryImplName();
	}

	public String getHost() {
		String h =  root.getHostPart();
		// Drops one trailing ']', e.g. 'h:]' becomes 'h:'.
		if (h.endsWith("]"))
			h = h.substring(0, h.length() - 1);
		return h;
	}

	public String getRepositoryUrl() {
		// Joins protocol and host with ':', e.g. 'a' and 'b:' give 'a:b:'.
		return getProtocol() + ':' + getHost();
	}
	
	/**
	 * One overload per node class; each accept passes its own static type, so the matching
	 * overload is chosen at compile time.
	 */
	public static interface UrlVisitor {
		public Object visit(StepNode node, Object data);
		public Object visit(ParamNode paramNode, Object data);
		public Object visit(ValueNode node, Object data);
		public Object visit(ImplIdNode node, Object data);
		public Object visit(GenericTokenNode node, Object data);
		public Object visit(ConfPairNode node, Object data);
		public Object visit(ImplConfNode node, Object data);
		public Object visit(PathNode node, Object data);
		public Object visit(UrlNode urlNode, Object data);
	}

}
