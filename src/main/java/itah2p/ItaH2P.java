/*
 * Renders an XHTML file, with its stylesheets, into a PDF. The file is parsed into a
 * namespace-aware DOM and given to the Flying Saucer ITextRenderer with the file's URI as base.
 * The renderer then lays out the pages, and only after that is the output stream opened and the
 * PDF written.
 */
package itah2p;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.resource.FSEntityResolver;
import org.xml.sax.SAXException;

public class ItaH2P
{
	// -------------------------------------------------------------------------
	/*
	 * Esegue il rendering del file xhtml inputXHTML (con i suoi CSS) nel file
	 * pdf outputPDF. Le eccezioni sono passate al chiamante.
	 */
	public static void renderXHTML (String inputXHTML, String outputPDF)
			throws IOException, com.lowagie.text.DocumentException, SAXException, ParserConfigurationException
	{
		File file = new File(inputXHTML);
		// Il parsing avviene prima di creare l'output: un xhtml malformato non lascia un pdf vuoto.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the document's xmlns attached to its elements in the DOM the
		// renderer reads.
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Le DTD XHTML sono risolte localmente, senza rete
		db.setEntityResolver(FSEntityResolver.instance());
		Document doc = db.parse(file);

		ITextRenderer renderer = new ITextRenderer();
		// I riferimenti relativi (CSS, immagini) sono risolti rispetto alla cartella del file
		renderer.setDocument(doc, file.toURI().toString());
		// Layout must run before createPDF, which draws the pages computed here.
		renderer.layout();
		// A failure in parsing or layout happens before this point, so no output file is created;
		// try-with-resources closes the stream even when createPDF throws.
		try (OutputStream os = new FileOutputStream(outputPDF)) {
			renderer.createPDF(os);
		}
	}
}
