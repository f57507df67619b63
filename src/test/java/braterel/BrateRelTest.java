/*
 * End-to-end tests of the BrateRel task runner. Each test builds its inputs (plain PDFs, an
 * AcroForm, an XFA form or XHTML) and writes a task list. It then checks the runner's standard
 * output, one status line per task such as "OK|00|Task: name - Completato.", and its exit status.
 * Finally it reopens the output files with PdfReader to check pages, text, fields and encryption.
 * The helpers share only the temporary directory, so the task files' relative names and path()
 * refer to the same files.
 */
package braterel;

import static org.junit.jupiter.api.Assertions.*;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.*;
import com.itextpdf.text.pdf.parser.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Each test writes a task file and runs BrateRel.main in a child JVM, as the start command does. */
class BrateRelTest
{
	/**
	 * JUnit gives each test a new empty directory, and it is also the child JVM's working
	 * directory.
	 */
	@TempDir Path dir;

	/**
	 * Holds the child's exit status and its whole standard output; standard error is discarded.
	 */
	record Run(int exit, String out) {}

	Run run(String tasks) throws Exception {
		// Wraps the given task elements in one tasks root, so an unclosed fragment such as the one
		// in runnerCodesAndExitStatus makes the file malformed.
		Files.writeString(dir.resolve("tasks.xml"), "<tasks>" + tasks + "</tasks>");
		return start("tasks.xml");
	}

	Run start(String taskFile) throws Exception {
		// The child uses the same java binary and class path as the test JVM, so BrateRel and the
		// iText classes are found.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "braterel.BrateRel", taskFile)
				.directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Standard output is read to its end before waitFor, so the child cannot block on a full
		// pipe; standard error is discarded for the same reason.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(p.waitFor(), out);
	}

	String path(String name) { return dir.resolve(name).toString(); }

	/* A PDF of the given pages, each page a paragraph with its text. */
	void plain(String name, String... pages) throws Exception {
		com.itextpdf.text.Document d = new com.itextpdf.text.Document();
		PdfWriter.getInstance(d, new FileOutputStream(path(name)));
		d.open();
		// One page per text: plain("b.pdf", "B1", "B2") gives two pages, and the cat test's count
		// of 3 relies on that.
		for (String text : pages) { d.newPage(); d.add(new Paragraph(text)); }
		d.close();
	}

	/* Text fields "name" (page 1, value Mario) and "city" (page 2), a checkbox "agree" on page 1. */
	void form(String name) throws Exception {
		com.itextpdf.text.Document d = new com.itextpdf.text.Document();
		PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(path(name)));
		d.open();
		d.add(new Paragraph("Page one"));
		// Rectangle corners are in points from the page's lower left; "name" starts with the value
		// Mario.
		TextField t = new TextField(w, new Rectangle(100, 700, 300, 720), "name");
		t.setText("Mario");
		w.addAnnotation(t.getTextField());
		// A checkbox whose on-state is "Yes", left unchecked, so the dump reports its value as
		// Off.
		w.addAnnotation(new RadioCheckField(w, new Rectangle(100, 650, 115, 665), "agree", "Yes").getCheckField());
		d.newPage();
		d.add(new Paragraph("Page two"));
		// "city" gets no value, so its dump block has no FieldValue line.
		w.addAnnotation(new TextField(w, new Rectangle(100, 700, 300, 720), "city").getTextField());
		d.close();
	}

	/* The form above, its AcroForm carrying an XFA stream. */
	void xfa(String name) throws Exception {
		// Writes base.pdf into the same directory, then stamps a copy of it under the given name.
		form("base.pdf");
		PdfReader r = new PdfReader(path("base.pdf"));
		PdfStamper s = new PdfStamper(r, new FileOutputStream(path(name)));
		// A minimal XDP with a template subform and a datasets block holding name Ada.
		String xdp = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><template><subform name=\"form1\"/></template>"
				+ "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data><form1><name>Ada</name>"
				+ "</form1></xfa:data></xfa:datasets></xdp:xdp>";
		// The stream is added as an indirect object through the stamper's writer. Its reference is
		// put under the XFA key of the reader's AcroForm before close, so the stamped file carries
		// the changed dictionary.
		r.getAcroForm().put(PdfName.XFA, s.getWriter().addToBody(new PdfStream(xdp.getBytes(StandardCharsets.UTF_8))).getIndirectReference());
		s.close();
	}

	String text(String name, int page) throws Exception {
		// Page numbers are 1-based.
		return PdfTextExtractor.getTextFromPage(new PdfReader(path(name)), page);
	}

	@Test
	void fillFormSetsValuesAndReadOnly() throws Exception {
		form("form.pdf");
		// Covers a READ_ONLY property, a checkbox value, an empty value that clears Mario, and an
		// unknown field "missing". Filling the unknown field adds nothing and does not fail the
		// task, so the count stays at 3.
		Run r = run("<task name=\"fill_form\"><input>form.pdf</input><output>out.pdf</output><fields>"
				+ "<field><name>city</name><value>Roma</value><properties><property name=\"READ_ONLY\"/></properties></field>"
				+ "<field><name>agree</name><value>Yes</value></field><field><name>name</name><value/></field>"
				+ "<field><name>missing</name><value>x</value></field></fields></task>");
		assertEquals("OK|00|Task: fill_form - Completato.\n", r.out());
		AcroFields f = new PdfReader(path("out.pdf")).getAcroFields();
		assertEquals("Roma", f.getField("city"));
		assertEquals("Yes", f.getField("agree"));
		assertEquals("", f.getField("name"));
		assertEquals(3, f.getFields().size());
		// Reads the Ff flags of the first merged widget dictionary; masking with FF_READ_ONLY
		// isolates that bit, which is set for city and clear for name.
		assertEquals(PdfFormField.FF_READ_ONLY, f.getFieldItem("city").getMerged(0).getAsNumber(PdfName.FF).intValue() & PdfFormField.FF_READ_ONLY);
		assertEquals(0, f.getFieldItem("name").getMerged(0).getAsNumber(PdfName.FF).intValue() & PdfFormField.FF_READ_ONLY);
	}

	@Test
	void dumpDataFieldsWritesStructureAndFieldBlocks() throws Exception {
		form("form.pdf");
		xfa("xfa.pdf");
		Run r = run("<task name=\"dump_data_fields\"><input>form.pdf</input><output>form.txt</output></task>"
				+ "<task name=\"dump_data_fields\"><input>xfa.pdf</input><output>xfa.txt</output></task>");
		assertEquals(0, r.exit(), r.out());
		String nl = System.lineSeparator();
		// A header block names the structure, then one block per field. The TabOrder values show
		// page times 1000 plus the field's position on its page: name and agree on page 1 give
		// 1000 and 1001, city on page 2 gives 2000. The final empty string makes the file end with
		// a line separator.
		assertEquals(String.join(nl, "---", "PdfStructure: AcroForm", "---", "FieldType: Text", "FieldName: name",
				"TabOrder: 1000", "FieldValue: Mario", "---", "FieldType: Checkbox", "FieldName: agree", "TabOrder: 1001",
				"FieldValue: Off", "---", "FieldType: Text", "FieldName: city", "TabOrder: 2000", ""),
				Files.readString(dir.resolve("form.txt")));
		// Only the header is checked for the XFA file.
		assertTrue(Files.readString(dir.resolve("xfa.txt")).startsWith("---" + nl + "PdfStructure: XFA" + nl + "---" + nl));
	}

	@Test
	void dumpXmlWritesIndentedXfa() throws Exception {
		xfa("xfa.pdf");
		// Although the node asked for is datasets, the output must also contain the template.
		Run r = run("<task name=\"dump_xml\"><input>xfa.pdf</input><output>xfa.xml</output><node>datasets</node></task>");
		assertEquals("OK|00|Task: dump_xml - Completato.\n", r.out());
		String xml = Files.readString(dir.resolve("xfa.xml"));
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""), xml);
		assertTrue(xml.contains("<template>"), xml);
		// Sixteen spaces put name at four levels of four-space indentation: xdp, datasets, data,
		// form1, then name.
		assertTrue(xml.contains("\n                <name>Ada</name>"), xml);
	}

	@Test
	void flattenMovesValuesIntoPageContent() throws Exception {
		form("form.pdf");
		Run r = run("<task name=\"flatten\"><input>form.pdf</input><output>flat.pdf</output></task>");
		assertEquals("OK|00|Task: flatten - Completato.\n", r.out());
		// No fields are left, but the value Mario survives as page text.
		assertTrue(new PdfReader(path("flat.pdf")).getAcroFields().getFields().isEmpty());
		assertTrue(text("flat.pdf", 1).contains("Mario"));
	}

	@Test
	void catJoinsPagesInOrderAndDeletesMarkedInput() throws Exception {
		plain("a.pdf", "A1");
		plain("b.pdf", "B1", "B2");
		// b.pdf is listed first, so the pages follow the order of the inputs. Only the input
		// marked delete="1" is removed after the join.
		Run r = run("<task name=\"cat\"><inputs><input>b.pdf</input><input delete=\"1\">a.pdf</input></inputs>"
				+ "<output>cat.pdf</output></task>");
		// Only the last line of the output is checked.
		assertTrue(r.out().endsWith("OK|00|Task: cat - Completato.\n"), r.out());
		assertEquals(3, new PdfReader(path("cat.pdf")).getNumberOfPages());
		assertEquals("B1|B2|A1", text("cat.pdf", 1) + "|" + text("cat.pdf", 2) + "|" + text("cat.pdf", 3));
		assertFalse(new File(path("a.pdf")).exists());
		assertTrue(new File(path("b.pdf")).exists());
	}

	@Test
	void overlayStacksPagesUntilPageBreak() throws Exception {
		plain("a.pdf", "A1");
		plain("b.pdf", "B1", "B2");
		// The pageBreak splits the inputs into groups. The first group stacks A1, B1 and B2 onto
		// one page, and the second gives A1 alone, so there are 2 pages. a.pdf is read twice and
		// still deleted at the end.
		Run r = run("<task name=\"overlay\"><inputs><input>a.pdf</input><input>b.pdf</input><pageBreak/>"
				+ "<input delete=\"1\">a.pdf</input></inputs><output>over.pdf</output></task>");
		assertTrue(r.out().endsWith("OK|00|Task: overlay - Completato.\n"), r.out());
		assertEquals(2, new PdfReader(path("over.pdf")).getNumberOfPages());
		String first = text("over.pdf", 1);
		assertTrue(first.contains("A1") && first.contains("B1") && first.contains("B2"), first);
		assertEquals("A1", text("over.pdf", 2));
		assertFalse(new File(path("a.pdf")).exists());
	}

	@Test
	void watermarkStampsFirstPageAtOffsetAndRotation() throws Exception {
		plain("a.pdf", "P1", "P2");
		Run r = run("<task name=\"watermark\"><input>a.pdf</input><output>wm.pdf</output><string>BOZZA</string>"
				+ "<x-coord>50</x-coord><y-coord>100</y-coord><firstpageonly>1</firstpageonly><rotation>90</rotation></task>");
		assertTrue(r.out().endsWith("OK|00|Task: watermark - Completato.\n"), r.out());
		PdfReader reader = new PdfReader(path("wm.pdf"));
		float[] at = new float[4];
		new PdfReaderContentParser(reader).processContent(1, new RenderListener() {
			public void renderText(TextRenderInfo t) {
				// Matching on the prefix finds the chunk that begins the watermark, however the
				// string is split across render calls.
				if (t.getText().startsWith("BOZ")) {
					Vector s = t.getBaseline().getStartPoint(), e = t.getBaseline().getEndPoint();
					at[0] = s.get(0); at[1] = s.get(1); at[2] = e.get(0); at[3] = e.get(1);
				}
			}
			public void beginTextBlock() {}
			public void endTextBlock() {}
			public void renderImage(ImageRenderInfo i) {}
		});
		Rectangle box = reader.getCropBox(1);
		assertEquals(box.getLeft() + 50, at[0], 0.5);
		assertEquals(box.getTop() - 100, at[1], 0.5);
		// A vertical baseline has equal start and end x, and its end y is above its start.
		assertEquals(at[0], at[2], 0.5);
		assertTrue(at[3] > at[1]);
		assertFalse(text("wm.pdf", 2).contains("BOZZA"));
	}

	@Test
	void encryptGivesOwnerAndUserTheirRoles() throws Exception {
		plain("a.pdf", "A1");
		String perms = "<permissions><allow>ALLOW_PRINTING</allow></permissions>";
		// The first task sets both passwords with 128-bit encryption; the second sets only the
		// owner password with 40-bit.
		Run r = run("<task name=\"encrypt\"><input>a.pdf</input><output>both.pdf</output><owner_pw>segreto</owner_pw>"
				+ "<user_pw>utente</user_pw>" + perms + "<strength>STANDARD_ENCRYPTION_128</strength></task>"
				+ "<task name=\"encrypt\"><input>a.pdf</input><output>owner.pdf</output><owner_pw>segreto</owner_pw>"
				+ perms + "<strength>STANDARD_ENCRYPTION_40</strength></task>");
		assertEquals(0, r.exit(), r.out());
		PdfReader user = new PdfReader(path("both.pdf"), "utente".getBytes());
		assertFalse(user.isOpenedWithFullPermissions());
		// Masking with PRINTING|COPY checks that printing is granted and copying is not.
		assertEquals(PdfWriter.ALLOW_PRINTING, user.getPermissions() & (PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY));
		assertEquals(PdfWriter.STANDARD_ENCRYPTION_128, user.getCryptoMode());
		assertTrue(new PdfReader(path("both.pdf"), "segreto".getBytes()).isOpenedWithFullPermissions());
		// With no user password the file opens without one, but only with the granted permissions.
		PdfReader open = new PdfReader(path("owner.pdf"));
		assertFalse(open.isOpenedWithFullPermissions());
		assertEquals(PdfWriter.ALLOW_PRINTING, open.getPermissions() & (PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY));
		assertEquals(PdfWriter.STANDARD_ENCRYPTION_40, open.getCryptoMode());
		assertTrue(new PdfReader(path("owner.pdf"), "segreto".getBytes()).isOpenedWithFullPermissions());
	}

	@Test
	void xhtmlrenderWritesPageTextAndDeletesInput() throws Exception {
		// The DOCTYPE names the public XHTML DTD, and the renderer's entity resolver supplies it;
		// the style rule checks that inline CSS does not break rendering.
		Files.writeString(dir.resolve("page.xhtml"), "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
				+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\">"
				+ "<head><style>h1 { color: red; }</style></head><body><h1>Titolo</h1><p>Un paragrafo.</p></body></html>");
		Run r = run("<task name=\"xhtmlrender\"><input delete=\"1\">page.xhtml</input><output>page.pdf</output></task>");
		assertTrue(r.out().endsWith("OK|00|Task: xhtmlrender - Completato.\n"), r.out());
		// The heading and the paragraph come out as separate lines of page text.
		assertEquals("Titolo\nUn paragrafo.", text("page.pdf", 1));
		assertFalse(new File(path("page.xhtml")).exists());
	}

	@Test
	void xhtmlrenderOfMalformedInputIsKo04AndKeepsInput() throws Exception {
		// The unclosed p makes the parse fail, so the task ends with KO|04 and exit 1, and the
		// input marked for deletion is kept.
		Files.writeString(dir.resolve("bad.xhtml"), "<html><body><p>aperto</body></html>");
		Run r = run("<task name=\"xhtmlrender\"><input delete=\"1\">bad.xhtml</input><output>bad.pdf</output></task>");
		assertEquals(1, r.exit());
		assertTrue(r.out().startsWith("KO|04|"), r.out());
		assertTrue(new File(path("bad.xhtml")).exists());
	}

	@Test
	void runnerCodesAndExitStatus() throws Exception {
		plain("a.pdf", "A1");
		// A missing task file gives KO|01.
		Run missing = start("nothere.xml");
		assertEquals(1, missing.exit());
		assertTrue(missing.out().startsWith("KO|01|"), missing.out());

		// An unclosed task element makes the task file malformed: KO|02.
		Run malformed = run("<task name=\"flatten\">");
		assertEquals(1, malformed.exit());
		assertTrue(malformed.out().startsWith("KO|02|"), malformed.out());

		// An unknown task is reported as KO|05, but the runner goes on to the next task and exits
		// with 0.
		Run unknown = run("<task name=\"nope\"/><task name=\"flatten\"><input>a.pdf</input><output>f.pdf</output></task>");
		assertEquals(0, unknown.exit());
		assertEquals("KO|05|Task: nope - Non implementato.\nOK|00|Task: flatten - Completato.\n", unknown.out());

		// A missing input gives KO|03 and stops the run: the second task never runs, so f3.pdf is
		// not created and the exit status is 1.
		Run noInput = run("<task name=\"flatten\"><input>none.pdf</input><output>f2.pdf</output></task>"
				+ "<task name=\"flatten\"><input>a.pdf</input><output>f3.pdf</output></task>");
		assertEquals(1, noInput.exit());
		assertTrue(noInput.out().startsWith("KO|03|") && !noInput.out().contains("OK|"), noInput.out());
		assertFalse(new File(path("f3.pdf")).exists());
	}
}
