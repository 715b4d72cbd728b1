/*
 * Runs script documents from a local repository on a temporary folder. Before each test the
 * session is put into a session group that is attached to the RepositoryController, and after each
 * test it is detached and then closed. run() writes the script to /script.rs and interprets it,
 * optionally with marshalled arguments, capturing echo output in out. It returns the returned
 * object, read before the interpreter is reset. The tests check returned values, echoed text,
 * error messages with their line, and files the scripts create on disk.
 */
package com.ixnovia.repository.rscript;

import static org.junit.Assert.*;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Script documents of a local repository run the way the "execute" document activity
 * (RepositoryDocumentActivity.ExecuteActivity) runs them: an Interpreter on the document content,
 * the unmarshalled arguments pushed, interpret(writer), then the returned object.
 */
public class ScriptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RepositoryHandler session;
	private RepositorySessionGroup group;
	/**
	 * Replaced on every run, so it holds only the echo output of the latest script.
	 */
	private StringWriter out;

	@Before
	public void openSession() {
		session = LocalRepositoryHandler.newHandler(tmp.getRoot());
		group = RepositoryController.getInstance().createGroup(false);
		group.addSession(session, null, true);
		// The group is attached only after the session is added, and closeSession detaches it
		// before closing the group.
		RepositoryController.attach(group);
	}

	@After
	public void closeSession() {
		RepositoryController.detach();
		group.close();
	}

	private RepositoryDocument write(String path, String text) throws Exception {
		// The whole relative path is passed, so "docs/a.txt" creates the document inside docs.
		RepositoryDocument doc = session.getRootFolder().createDocument(path, true);
		OutputStream os = doc.getOutputStream();
		os.write(text.getBytes("UTF-8"));
		// The stream is closed before the document is returned, so a later read sees the full
		// text.
		os.close();
		return doc;
	}

	/** Stores the script as /script.rs and executes it with the given arguments. */
	private Marshalled run(String script, Object... args) throws Exception {
		// Every run in a test writes to the same /script.rs.
		RepositoryDocument doc = write("script.rs", script);
		Interpreter ip = new Interpreter(doc.getInputStream());
		// With no arguments nothing is pushed, so the script's main takes no parameters.
		if (args.length > 0) {
			// the activity's input: a marshalled data object, unmarshalled and pushed
			ip.pushArguments(UnmarshallFactory.newInstance().unmarshall(
					MarshallingUtils.createMarshallStream(MarshallingUtils.newDataObject(args))));
		}
		out = new StringWriter();
		ip.interpret(out);
		Marshalled ret = ip.getReturnedObject();
		// The returned object is taken before reset.
		ip.reset();
		return ret;
	}

	@Test
	public void executeRunsScriptDocument() throws Exception {
		// With n = 3 the loop gives total -1, then 19, then 16, and trail "123". k steps 0, 2, 4,
		// and the switch picks "three". out holds a.txt and b.txt, so list.length is 2. greet then
		// returns "Hi Bob=16".
		Marshalled ret = run(
				"String main(String name, int n) {\n"
				+ "  int total = 0;\n"
				+ "  String trail = \"\";\n"
				+ "  for (int i = 1; i <= n; i++) {\n"
				+ "    if (i % 2 == 0) total = total + i * 10; else total = total - i;\n"
				+ "    trail = trail + i;\n"
				+ "  }\n"
				+ "  int k = 0;\n"
				+ "  while (k < n) k = k + 2;\n"
				+ "  String size = \"\";\n"
				+ "  switch (n) {\n"
				+ "    case 1: size = \"one\"; break;\n"
				+ "    case 3: size = \"three\"; break;\n"
				+ "    default: size = \"many\";\n"
				+ "  }\n"
				+ "  mkdir(\"out\");\n"
				+ "  cd(\"out\");\n"
				+ "  create(\"a.txt\");\n"
				+ "  create(\"b.txt\");\n"
				+ "  Document[] list = dir();\n"
				+ "  Document a = get(\"/out/a.txt\");\n"
				+ "  echo \"Čau \" + name + \": \" + total + \" \" + trail + \" \" + k + \" \" + size\n"
				+ "       + \" \" + list.length + \" \" + a.getPath();\n"
				+ "  return greet(name, total);\n"
				+ "}\n"
				+ "String greet(String who, int v) { return \"Hi \" + who + \"=\" + v; }\n",
				MarshallingUtils.newStringObject("Bob"), MarshallingUtils.newIntegerObject(3));

		assertEquals("Hi Bob=16", ret.toString());
		assertEquals("Čau Bob: 16 123 4 three 2 /out/a.txt", out.toString());
		// Both files land under out on disk because cd("out") changed the folder that create works
		// in.
		assertTrue(new File(tmp.getRoot(), "out/a.txt").isFile());
		assertTrue(new File(tmp.getRoot(), "out/b.txt").isFile());
	}

	/** A literal takes its suffixes as any other value does. */
	@Test
	public void literalMethodCalls() throws Exception {
		// "X" + 3 + true joins to "X3true".
		Marshalled ret = run("String main() { return \"x\".toUpperCase() + \"abc\".length() + \"x\".equals(\"x\"); }\n");
		assertEquals("X3true", ret.toString());
	}

	@Test
	public void syntaxAndRunTimeErrors() throws Exception {
		try {
			// The missing semicolon after 1 must fail at parse time, before anything runs.
			run("String main() { int x = 1 }");
			fail("syntax error accepted");
		} catch (ParseException expected) {
		}
		try {
			run("int main() {\n  int a = 1;\n  return a + missing;\n}");
			fail("unknown symbol accepted");
		} catch (InterpreterException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("missing"));
			assertTrue(e.getMessage(), e.getMessage().contains("Begin line:3"));
		}
		// a member of a value that has none
		try {
			run("String main() {\n  Document d = get(\"/script.rs\");\n  return d.getPath().size;\n}");
			fail("a member of a path accepted");
		} catch (InterpreterException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Begin line:3"));
		}
	}

	/** Operator chains (one node per operator), loops, switch fall-through, break and continue. */
	@Test
	public void operatorsAndFlowControl() throws Exception {
		// The expected text traces as follows. 20 - 6 - 2 = 12 and (10 - 2) + 3 = 11. r gets "a."
		// twice, then "bc." through fall-through, then "c" with its dot skipped by continue, then
		// "c.". n counts 0 + 1 + 2 = 3. y = 5 + 7 = 12, and x goes 7, 3, -1. The ||
		// short-circuits, so ++k never runs and k stays 0. b stops at 2.
		Marshalled ret = run(
				"void main() {\n"
				+ "  echo (20 - 3 * 2 - 4 / 2) + \" \" + (10 - 2 + 3) + \" \" + (1 != 2 && !(3 < 2) || false)\n"
				+ "       + \" \" + (2 > 1 ? \"yes\" : \"no\");\n"
				+ "  String r = \"\";\n"
				+ "  for (int i = 0; i < 5; i++) {\n"
				+ "    switch (i) { case 0: case 1: r = r + \"a\"; break; case 2: r = r + \"b\"; default: r = r + \"c\"; }\n"
				+ "    if (i == 3) continue;\n"
				+ "    r = r + \".\";\n"
				+ "  }\n"
				+ "  int n = 0;\n"
				+ "  for (int i = 0; i < 3; i++) { int j = 0; while (true) { j++; if (j > i) break; n++; } }\n"
				+ "  int x = 5;\n"
				+ "  int y = x++ + ++x;\n"
				+ "  do { x = x - 4; } while (x > 0);\n"
				+ "  int k = 0;\n"
				+ "  if (true || ++k > 0) k = k * 10;\n"
				+ "  int b = 0;\n"
				+ "  for (b = 0; b < 9; b++) { if (b == 2) break; }\n"
				+ "  echo \" \" + r + \" \" + n + \" \" + y + \" \" + x + \" \" + k + \" \" + b;\n"
				+ "  if (x < 0) return;\n"
				+ "  echo \"unreached\";\n"
				+ "}\n");

		assertEquals("12 11 true yes a.a.bc.cc. 3 12 -1 0 2", out.toString());
		// a void activity, left by a bare return, leaves nothing on the stack
		assertTrue(ret instanceof NullObject);
	}

	/** mkdir and create with getFirst on existing ones, dir with a visit activity, cd to a folder object. */
	@Test
	public void repositoryBuiltIns() throws Exception {
		// An existing document with content, so the script's create must hand it back and not
		// replace it.
		write("docs/a.txt", "keep");
		// dir("+") calls visit once per document in /docs with "+" as the mark, which produces
		// "+a.txt". cd() with no argument returns the current folder, /docs.
		Marshalled ret = run(
				"String main() {\n"
				+ "  Folder f = mkdir(\"docs\", true);\n"
				+ "  cd(f);\n"
				+ "  Document d = create(\"a.txt\", true);\n"
				+ "  dir(\"+\");\n"
				+ "  return cd().getPath() + \" \" + d.getPath();\n"
				+ "}\n"
				+ "void visit(Document d, String mark) { echo mark + d.getName(); }\n");

		assertEquals("/docs /docs/a.txt", ret.toString());
		assertEquals("+a.txt", out.toString());
		// The file on disk still reads "keep" after the script, so create on an existing name left
		// its content alone.
		assertEquals("keep", new String(Files.readAllBytes(new File(tmp.getRoot(), "docs/a.txt").toPath()), "UTF-8"));
	}
}
