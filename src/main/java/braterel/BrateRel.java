package braterel;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.XfaForm;

import itah2p.ItaH2P;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class BrateRel
{
	// -------------------------------------------------------------------------
	/*
	 * Cancella il file di input fileName.
	 */
	public static String deleteInput (String fileName) {
		// The result is "deleted", "failed" when File.delete returns false (missing file, a
		// directory that is not empty, or no permission), or "fault" when an exception is thrown.
		// Callers report only "failed".
		String result;
		try{
			   File file = new File(fileName);
			 
			   if(file.delete()){
			    result = "deleted";
			   }else{
			    result = "failed";
			   }
			  }catch(Exception e){
			    result = "fault";
			  }	
		return result;
	}

	// -------------------------------------------------------------------------
	/*
	 * Recupera i dati di uno specifico elemento.
	 */
	public static String getDataFromElement ( Element e ){
		Node child = e.getFirstChild();

		// Only the first child of the element is read. Text split into several children, such as
		// text followed by a CDATA section, yields just the first piece. In main, normalize()
		// merges adjacent text nodes beforehand, so plain text arrives whole. An empty element has
		// no child and yields the empty string.
		if ( child == null ) {
			return "";
		}
		if ( child instanceof CharacterData ) {
			CharacterData cd = ( CharacterData ) child;
			
			return cd.getData();
	    }
		
		return child.getNodeValue();
	}

	// -------------------------------------------------------------------------
	/*
	 * Recupera il nodo specificato per un attributo dell'elemento.
	 */
	public static String getAttrFromElement (Node n, String attrName){
		// The empty string is returned only when the node has no attributes at all. If the node
		// has other attributes but not attrName, getNamedItem returns null and the next lines
		// dereference it. In practice a "delete" attribute is absent only on an element with no
		// attributes.
		String result = "";
		Node   tmpNode;
		
		NamedNodeMap attributes;
		
		if(n.hasAttributes()){
			// get attributes names and values
			attributes = n.getAttributes();
			tmpNode = attributes.getNamedItem(attrName);
			result = tmpNode.getNodeValue();
		} else {
			result = new String("");
		}
		return result;
	}
	
	// -------------------------------------------------------------------------
	/*
	 * Recupera il nome del tag specificato.
	 */
	public static String getTagNameFromElement(Node n){
		return n.getNodeName();
	}
	
	// -------------------------------------------------------------------------
	/*
	 * Ricerca all'interno di parent il nodo figlio che ha per nome name
	 * e lo restituisce al chiamante.  
	 */
	public static Element getChild(Element parent, String name) {
	    // Only direct children are searched, and the first match wins. null means no child element
	    // has that name, and callers must handle it before reading its text.
	    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
	        if (child instanceof Element && name.equals(child.getNodeName())) {
	            return ((Element) child);
	        }
	    }
	    return null;
	}
	
	// -------------------------------------------------------------------------
	/*
	 * Applica agli oggetti del documento PDF la cifratura specificata dai 
	 * parametri.
	 * Specifiche dei parametri permessi per l'elemento task:
	 * <task name="encrypt">
	 * 		<input>path al file pdf in lettura</input>
	 * 		<output>path al file pdf di destinazione</output>
	 * 		<owner_pw>password del proprietario del pdf</owner_pw>
	 * 		<user_pw>password dell'utente accesorio</user_pw>
	 * 		<permissions>
	 * 			<allow>ALLOW_PRINTING</allow>
	 * 			<allow>ALLOW_COPY</allow>
	 * 		</permissions>
	 * 		<strength>STANDARD_ENCRYPTION_40/128</strength>
	 * </task>
	 */
	public static boolean encrypt (Node paramNode) throws IOException, DocumentException
	{
		NodeList paramNodeLst = paramNode.getChildNodes();
		String inputPDF    = "";
		String outputPDF   = "";
		String owner_pw     = "";
		String user_pw      = "";
		String strength    = "";
		String permission  = "";
		int permissionFlag = 0;
		int encriptionFlag = PdfWriter.STANDARD_ENCRYPTION_128;
		NodeList permsLst = null;
		
		// Recupero i parametri di lavoro
		for (int s = 0; s < paramNodeLst.getLength(); s++) {
			// sono nell'elemento name="encrypt"
			String tagParam = getTagNameFromElement(paramNodeLst.item(s));
			// getNodeName returns "#text" or "#comment" for whitespace and comments between
			// elements, so those children match no branch and are skipped. A repeated parameter
			// element overwrites the earlier value.
			if(tagParam.equals("input")){
				inputPDF = getDataFromElement((Element)paramNodeLst.item(s)); 
			} else if(tagParam.equals("output")) {
				outputPDF = getDataFromElement((Element)paramNodeLst.item(s));
			} else if(tagParam.equals("owner_pw")) {
				owner_pw = getDataFromElement((Element)paramNodeLst.item(s));
			} else if(tagParam.equals("user_pw")) {
				user_pw = getDataFromElement((Element)paramNodeLst.item(s));
			} else if(tagParam.equals("strength")) {
				strength = getDataFromElement((Element)paramNodeLst.item(s));
			} else if(tagParam.equals("permissions")) {
				permsLst = paramNodeLst.item(s).getChildNodes();
			}
		}
		
		// Any strength other than the two recognised names keeps encriptionFlag at its initial
		// value STANDARD_ENCRYPTION_128.
		if ("STANDARD_ENCRYPTION_40".equals(strength))
			encriptionFlag = PdfWriter.STANDARD_ENCRYPTION_40;
		else if ("STANDARD_ENCRYPTION_128".equals(strength))
			encriptionFlag = PdfWriter.STANDARD_ENCRYPTION_128;
		
		// A permissions element is required, because permsLst stays null without one. Unknown
		// allow values are ignored. Flags are ORed together, so a duplicate allow has no extra
		// effect.
		for (int j = 0; j < permsLst.getLength(); j++) {
			if (getTagNameFromElement(permsLst.item(j)).equals("allow")) {
				permission = getDataFromElement((Element)permsLst.item(j));
				if ("ALLOW_PRINTING".equals(permission))
					permissionFlag |= PdfWriter.ALLOW_PRINTING;
				else if ("ALLOW_COPY".equals(permission))
					permissionFlag |= PdfWriter.ALLOW_COPY;
			}
		}			
		// Costruisco il reader dell'input
		PdfReader reader = new PdfReader(inputPDF);
		// Creo il writer con uno stampo dell'input
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPDF));
		
		// getBytes() uses the platform default charset. A password with non-ASCII characters can
		// therefore produce different bytes on different hosts. An empty user password is passed
		// as a zero-length array.
		stamper.setEncryption(user_pw.getBytes(), owner_pw.getBytes(), permissionFlag, encriptionFlag);
		// Chiudo il writer
		stamper.close();
		reader.close();
		return true;
		
	}
		
	// -------------------------------------------------------------------------
	 /*
     * Controlla la struttura del pdf: AcroForm o XFA
     * @param form	un AcroField form che si riferisce all'oggetto PDF
     */
    private static boolean isXFA( AcroFields form ) {
        // XFA is reported only when the reader actually contains an XFA stream. Otherwise the form
        // is treated as a plain AcroForm.
        XfaForm xfa = form.getXfa();
        return xfa.isXfaPresent();
	}

	// -------------------------------------------------------------------------
    /*
     * Salva la struttura XML nascosta nel file PDF.
     */
     public static boolean dump_xml (Node paramNode)
        throws IOException, DocumentException, ParserConfigurationException, 
        SAXException, TransformerFactoryConfigurationError, TransformerException {

        NodeList paramNodeLst = paramNode.getChildNodes();
        String inputPDF  = "";
        String outputInfo = "";
        String nodeFilter  = "";
        String tagParam = "";
        NodeList fieldsLst = null;
        
		// Recupero i parametri di lavoro
		for (int s = 0; s < paramNodeLst.getLength(); s++) {
			// sono nell'elemento name="dump_xml"
			tagParam = getTagNameFromElement(paramNodeLst.item(s));
			if(tagParam.equals("input")){
				inputPDF = getDataFromElement((Element)paramNodeLst.item(s)); 
			} else if(tagParam.equals("output")) {
				outputInfo = getDataFromElement((Element)paramNodeLst.item(s));
			} else if(tagParam.equals("node")) {
				nodeFilter = getDataFromElement((Element)paramNodeLst.item(s));
			}
		}
  
        // The output file is created or truncated before the input is read. A missing or
        // unreadable input still leaves an empty output behind.
        FileOutputStream os = new FileOutputStream(outputInfo);
        PdfReader reader = new PdfReader(inputPDF);
        XfaForm xfa = new XfaForm( reader );
        Document xfaDoc = xfa.getDomDocument();
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        // The XFA DOM is written as indented UTF-8 XML. The node filter read above does not
        // restrict what is written.
        tf.transform(new DOMSource(xfaDoc), new StreamResult(os));
        os.close();
        reader.close();
        return true;
	}	
     
	// -------------------------------------------------------------------------
	/*
	 * Salva nel file outputInfo i campi del form presenti nel file pdf.
	 */
	 public static boolean dump_data_fields (Node paramNode)
		        throws IOException, DocumentException {

	        NodeList paramNodeLst = paramNode.getChildNodes();
	        String inputPDF  = "";
	        String outputInfo = "";
	        String tagParam = "";
	        
			// Recupero i parametri di lavoro
			for (int s = 0; s < paramNodeLst.getLength(); s++) {
				// sono nell'elemento name="dump_data_fields"
				tagParam = getTagNameFromElement(paramNodeLst.item(s));
				if(tagParam.equals("input")){
					inputPDF = getDataFromElement((Element)paramNodeLst.item(s)); 
				} else if(tagParam.equals("output")) {
					outputInfo = getDataFromElement((Element)paramNodeLst.item(s));
				}
			}
	        // output stream con encoding ISO-8859-1
	        OutputStreamWriter out = new OutputStreamWriter( new FileOutputStream( outputInfo ), "ISO-8859-1" );
	        // The writer above encodes in ISO-8859-1. Characters outside that set are written as
	        // '?', so non-Latin field names and values lose information in the dump.
	        PdfReader reader = new PdfReader(inputPDF);
 
	        // recupero il contenuto del form
	        AcroFields form = reader.getAcroFields();
	
	        // scrivo il tipo di struttura del form, XFA o AcroForm
	        out.write("---" + System.getProperty("line.separator"));
	        if ( isXFA( form ) ) {
	            out.write("PdfStructure: XFA" + System.getProperty("line.separator"));
	            // The XFA part is removed from this reader only after the structure line is
	            // written. The field names and values below are then read from the AcroForm
	            // dictionary alone.
	            form.removeXfa();
	        }
	        else {
	            out.write("PdfStructure: AcroForm" + System.getProperty("line.separator"));
	        }
	        
	        // set of fieldnames
	        Set<String> fields = form.getFields().keySet();
	        
	        // Each field becomes a block that starts with a "---" line, followed by FieldType,
	        // FieldName and TabOrder, and then FieldValue when the value is non-empty. The first
	        // "---" line before the structure line sets off the header block.
	        for ( String key : fields  ) {
	        	// separatore di riga tra i campi
	        	out.write("---" + System.getProperty("line.separator"));
	        	// scrivo il tipo di campo
	        	switch( form.getFieldType( key ) ) {
	            
	            case AcroFields.FIELD_TYPE_NONE: 
	            	out.write("FieldType: None" + System.getProperty("line.separator"));
	            	break; 
	            
	            case AcroFields.FIELD_TYPE_PUSHBUTTON: 
	            	out.write("FieldType: Pushbutton" + System.getProperty("line.separator"));
	            	break;
	            	
	            case AcroFields.FIELD_TYPE_CHECKBOX: 
	            	out.write("FieldType: Checkbox" + System.getProperty("line.separator"));
	            	break;
	            	
	            case AcroFields.FIELD_TYPE_RADIOBUTTON:
	            	out.write("FieldType: Radiobutton" + System.getProperty("line.separator"));
	            	break;
	            	
	            case AcroFields.FIELD_TYPE_TEXT:
	            	out.write("FieldType: Text" + System.getProperty("line.separator"));
	            	break;
	            	
	            case AcroFields.FIELD_TYPE_LIST:
	            	out.write("FieldType: List" + System.getProperty("line.separator"));
	            	break;
	            	
	            case AcroFields.FIELD_TYPE_COMBO:
	            	out.write("FieldType: Combobox" + System.getProperty("line.separator"));
	            	break;
	            	
	            case AcroFields.FIELD_TYPE_SIGNATURE:
	            	out.write("FieldType: Signature" + System.getProperty("line.separator"));
	            	break;
	            	
	            default:
	            	out.write("FieldType: ?" + System.getProperty("line.separator"));
	            	break;
	        	}
	        	// scrivo il nome del campo
	        	out.write("FieldName: " + key + System.getProperty("line.separator"));
	        	// scrivo il valore dell'ordine di tabulazione
	        	// tenendo in considerazione la pagina di appartenenza 
	        	int tabOrder = form.getFieldItem(key).getTabOrder(0);
     			// Recupero la pagina di appartenza del field linkato.
     			int pageOrder = form.getFieldItem(key).getPage(0);	        	
	        	// The tab order is made sortable across pages by weighting the page number by
	        	// 1000. For example, page 2 with tab position 5 gives 2005, and page 3 with tab
	        	// position 0 gives 3000. The ordering holds only while tab positions stay below
	        	// 1000. Both values come from the first widget (index 0) of the field only. The
	        	// TabOrder line is always written. The FieldValue line below is written only for a
	        	// non-empty value, so a reader of this file must treat FieldValue as optional.
	        	int genOrder = pageOrder * 1000  + tabOrder;
	        	out.write("TabOrder: " + genOrder + System.getProperty("line.separator"));
	        	
	        	// scrivo il valore associato al campo del form
	        	// verifico che il campo abbia un valore associato.
	        	if ( !form.getField(key).equals(""))
	        		out.write("FieldValue: " + form.getField(key) + System.getProperty("line.separator"));
	        }
	        
	        out.flush();
	        out.close();
	        reader.close();
		return true;	    
	    }

	// -------------------------------------------------------------------------
	/*
	 * Compila i campi del form di input con i valori passati dall'applicazione.
	 * I campi che non sono referenziati non sono modificati.
	 */
	public static boolean fill_form (Node paramNode)
			throws 	IOException, DocumentException {
		
		NodeList paramNodeLst = paramNode.getChildNodes();
		String inputPDF  = "";
		String outputPDF = "";
		String tagParam = "";
		NodeList fieldsLst = null;
		
		// Recupero i parametri di lavoro
		for (int s = 0; s < paramNodeLst.getLength(); s++) {
			// sono nell'elemento name="fill_form"
			tagParam = getTagNameFromElement(paramNodeLst.item(s));
			if(tagParam.equals("input")){
				inputPDF = getDataFromElement((Element)paramNodeLst.item(s)); 
			} else if(tagParam.equals("output")) {
				outputPDF = getDataFromElement((Element)paramNodeLst.item(s));
			} else if(tagParam.equals("fields")) {
				fieldsLst = paramNodeLst.item(s).getChildNodes();
			}
		}

		// Costruisco il reader dell'input
		PdfReader reader = new PdfReader(inputPDF);
		// Creo il writer con uno stampo dell'input (append)
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPDF), '\0', true );
		// recupero il contenuto del form da modificare 
		AcroFields pdfFields = stamper.getAcroFields();

		// Modifico il valore dei campi
		for (int s = 0; s < fieldsLst.getLength(); s++) {
			// variabili di filed handling
			String fieldName = "";
			String fieldValue = "";
			Node propertiesNode = null;
    		if ( getTagNameFromElement(fieldsLst.item(s)).equals("field") ) {
    			// A field element needs both a name and a value child. getChild returns null for a
    			// missing one, and getDataFromElement cannot handle null. setField returns false
    			// for a name not present in the form, and that result is not checked, so unknown
    			// names change nothing.
    			fieldName = getDataFromElement(getChild((Element)fieldsLst.item(s), "name"));
    			fieldValue = getDataFromElement(getChild((Element)fieldsLst.item(s), "value"));
    			// Aggiorno il valore del campo
    			pdfFields.setField(fieldName, fieldValue);
    			// Aggiorno le caratteristiche del campo modificato (read-only, ...)
    			propertiesNode = getChild((Element)fieldsLst.item(s), "properties");
        		// The properties element is optional. Without it, only the value is set.
        		if (propertiesNode != null) { 
        			NodeList propertiesLst = propertiesNode.getChildNodes();
       		        for (int j = 0; j < propertiesLst.getLength(); j++) {
       		        	String propertyName = "";
       		        	String propertyValue = "";
       		        	// Only property elements whose name attribute is READ_ONLY have an effect.
       		        	// The element text does not change the outcome. "setfflags" ORs
       		        	// FF_READ_ONLY into the existing field flags. The null widget list applies
       		        	// the change to every widget of the field.
       		        	if ( getTagNameFromElement(propertiesLst.item(j)).equals("property")) {
       		        		propertyName = getAttrFromElement(propertiesLst.item(j), "name");
       		        		propertyValue = getDataFromElement((Element)propertiesLst.item(j));
       		        		if ( propertyName.equals("READ_ONLY")) {
       		        			pdfFields.setFieldProperty(
       		        						fieldName, 
       		        						"setfflags",
       		        						PdfFormField.FF_READ_ONLY,
       		        						null);	
       				        }
       		        	}
       		        }
        		}
    		}
		} 
		
		// Chiudo lo stamper
		stamper.close();
		reader.close();
		
		return true;
	}

	// -------------------------------------------------------------------------
	/*
	 * Sovrappone ad n input i pdf ad una partenza di pagina. 
	 *  	Specifiche dei parametri permessi per l'elemento task:
	 *              <task name="overlay">
	 *  		  <inputs>
	 *  			<input>page1.pdf</input>
	 *  			<input>page2.pdf</input>
	 *  			<pageBreak/>
	 *  			<input>page3.pdf</input>
	 *  			<input delete="1">page4.pdf</input>
	 *  	  	  </inputs>
	 *  	  	  <output>result.pdf</output>
	 *              </task>
	 */
	// -------------------------------------------------------------------------
	public static boolean overlay (Node paramNode)
			throws 	IOException, DocumentException {
		
		NodeList paramNodeLst = paramNode.getChildNodes();
		String outputPDF = "";
		String tagParam = "";
		Integer deleteInputFile = 0;		
		NodeList inputsLst =null;
		
		// Recupero i parametri di lavoro
		for (int s = 0; s < paramNodeLst.getLength(); s++) {
			// sono nell'elemento name="overlay"
			tagParam = getTagNameFromElement(paramNodeLst.item(s));
			if(tagParam.equals("inputs")){
				inputsLst = paramNodeLst.item(s).getChildNodes();
			} else if(tagParam.equals("output")) {
				outputPDF = getDataFromElement((Element)paramNodeLst.item(s));
			}
		}

		// Gestisco la sovrapposizione degli input
		// The Document uses its default page size. Imported pages larger than it are clipped, not
		// resized.
		com.itextpdf.text.Document document = new com.itextpdf.text.Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(outputPDF));
		document.open();
		PdfContentByte canvas =  writer.getDirectContent();
		
		System.out.println("output:" + outputPDF);
		// Eseguo l'overlay degli input
		for (int s = 0; s < inputsLst.getLength(); s++) {
			// sono nell'elemento inputs
			tagParam = getTagNameFromElement(inputsLst.item(s));
			// elemento input + path
			if(tagParam.equals("input")){
				String inputPDF = getDataFromElement((Element)inputsLst.item(s)); 
				System.out.println("input:" + inputPDF);
				// costruisco il reader dell'input
				PdfReader reader = new PdfReader(inputPDF);
				// verifico il numero di pagine
				int n = reader.getNumberOfPages();
				System.out.println("input:" + inputPDF + " " + n + " pages ");
				// aggiungo le pagine
				for (int pageIndex = 1; pageIndex <= n; ) {
					// Every page of every input is drawn at origin (0,0) onto the same current
					// output page, without scaling. Pages therefore stack on top of each other
					// until a pageBreak element. The output page size is the default of the
					// Document built above.
					PdfImportedPage page =  writer.getImportedPage(reader, pageIndex++);
					canvas.addTemplate(page, 0, 0);
				}
				// rilascio il reader
				writer.freeReader(reader);
				reader.close();
				reader = null;
			} else if (tagParam.equals("pageBreak")) {
				// inserisco un salto di pagina
				System.out.println("page break");
				// iText ignores newPage on a page with no content, so a pageBreak before any
				// input, or two in a row, adds no blank page.
				document.newPage();
			}		
		}
		// chiudo il writer
		document.close();
		
		// cancello, se specificato, lo/gli input
		for (int s = 0; s < inputsLst.getLength(); s++) {
			// sono nell'elemento inputs
			tagParam = getTagNameFromElement(inputsLst.item(s));
			// elemento input + path
			if(tagParam.equals("input")){
				String inputPDF = getDataFromElement((Element)inputsLst.item(s));
				deleteInputFile = 0;
				// Deletion happens only after document.close(). An exception in any earlier step
				// skips every deletion, so inputs stay on disk for a retry. Only a delete value of
				// exactly 1 deletes the file. A non-numeric value throws NumberFormatException.
				String attrDelete = getAttrFromElement(inputsLst.item(s), "delete");
				if (attrDelete.isEmpty())
					deleteInputFile = 0;
				else
					deleteInputFile =Integer.parseInt(attrDelete);
				// cancello, se specificato
				if ( deleteInputFile.equals(1) ) {
					System.out.println("cancello input:" + inputPDF);
					String delResult = deleteInput(inputPDF);
					if ( delResult.equalsIgnoreCase("failed") ) {
						System.out.println("cancellazione input:" + inputPDF + "fallita.");
					}
				}
			}
		}
		return true;
	}
	// -------------------------------------------------------------------------
	/*
	 *		<task name="watermark">
	 * 		<input>path al file pdf in lettura</input>
	 * 		<output>path al file pdf di destinazione</output>
	 * 		<string>testo wm</string>
	 * 		<x-coord>pos x testo</x-coord>
	 * 		<y-coord>pos y testo</y-coord>
	 * 		<firstpageonly>0/1</firstpageonly>
	 *  	<rotation>rotazione testo</rotation>
	 *      </task>
	 */
	// -------------------------------------------------------------------------
	public static boolean watermark (Node paramNode)
		throws IOException, DocumentException {

		NodeList paramNodeLst = paramNode.getChildNodes();
		String inputPDF         = "";
		String outputPDF        = "";
		String stringToStamp    = "";
		String tagParam 		= "";
		Float x = Float.parseFloat("0");
    	Float y = Float.parseFloat("0");
    	Float r = Float.parseFloat("0");
		Integer firstPageOnly = 0;
		
		// Recupero i parametri di lavoro
		for (int s = 0; s < paramNodeLst.getLength(); s++) {
			// sono nell'elemento name="watermark"
			tagParam = getTagNameFromElement(paramNodeLst.item(s));
			if(tagParam.equals("input")){
				inputPDF = getDataFromElement((Element)paramNodeLst.item(s)); 
			} else if(tagParam.equals("output")) {
				outputPDF = getDataFromElement((Element)paramNodeLst.item(s));
			} else if(tagParam.equals("string")) {
				stringToStamp = getDataFromElement((Element)paramNodeLst.item(s));
			} else if(tagParam.equals("x-coord")) {
				x = Float.parseFloat(getDataFromElement((Element)paramNodeLst.item(s)));
    		} else if(tagParam.equals("y-coord")) {
    			y = Float.parseFloat(getDataFromElement((Element)paramNodeLst.item(s)));
    		} else if(tagParam.equals("rotation")) {
    			r = Float.parseFloat(getDataFromElement((Element)paramNodeLst.item(s)));
    		} else if(tagParam.equals("firstpageonly")) {
    			firstPageOnly = Integer.parseInt(getDataFromElement((Element)paramNodeLst.item(s)));
    		}
		}

		System.out.println("output:" + outputPDF);
		// Recupero il numero di pagine dell'input
		PdfReader reader = new PdfReader(inputPDF);
		int n;
		// Only the exact value 1 restricts the watermark to the first page. Any other value,
		// including the default 0, stamps every page.
		if (firstPageOnly == 1) {
			n = 1;
		} else {
			n = reader.getNumberOfPages();
		}
		
		// costruisco un nuovo reader (?)
		reader.close();
		reader = new PdfReader(inputPDF);
		// Creo il writer(stamper) con uno stampo dell'input
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPDF), '\0', false );
		// Content is not rotated along with a rotated page. The coordinates below are therefore in
		// the unrotated page space.
		stamper.setRotateContents(false);
		// Applico il watermark a tutte o alla prima pagina
		for(int i=1; i<=n; i++){
			// Recupero la dimensione della pagina
			Rectangle pageBox = reader.getCropBox(i);
			// The crop box is preferred, with the page size as a fallback. x is measured from the
			// left edge and y downward from the top edge. For example, a crop box with left 0 and
			// top 842, with x=50 and y=100, puts the text origin at (50, 742). The rotation r is
			// in degrees.
			if (pageBox == null) {
				pageBox = reader.getPageSize(i);
			}
			// preparo il canvas dei contenuti della pagina
			PdfContentByte canvas = stamper.getOverContent(i);
	    	// stampo la stringa scelta
			ColumnText.showTextAligned(canvas, com.itextpdf.text.Element.ALIGN_UNDEFINED, new Phrase(stringToStamp), pageBox.getLeft()+x, pageBox.getTop()-y, r);
		}
		// chiudo il writer (stamper)
		stamper.close();
		reader.close();
		return true;		
	}

	// -------------------------------------------------------------------------
	/*
	 * Concatena i files pdf immessi.
	 * Specifiche dei parametri permessi per l'elemento task:
	 *              <task name="cat">
	 *  		  <inputs>
	 *  			<input>page1.pdf</input>
	 *  			<input>page2.pdf</input>
	 *  			<input>page3.pdf</input>
	 *  			<input delete="1">page4.pdf</input>
	 *  	  	  </inputs>
	 *  	  	  <output>result.pdf</output>
	 *              </task>
	 */
	// -------------------------------------------------------------------------
	public static boolean cat (Node paramNode)
			throws 	IOException, DocumentException {
		
		NodeList paramNodeLst = paramNode.getChildNodes();
		String outputPDF = "";
		String tagParam = "";
		Integer deleteInputFile = 0;		
		NodeList inputsLst =null;
		
		// Recupero i parametri di lavoro
		for (int s = 0; s < paramNodeLst.getLength(); s++) {
			// sono nell'elemento name="cat"
			tagParam = getTagNameFromElement(paramNodeLst.item(s));
			if(tagParam.equals("inputs")){
				inputsLst = paramNodeLst.item(s).getChildNodes();
			} else if(tagParam.equals("output")) {
				outputPDF = getDataFromElement((Element)paramNodeLst.item(s));
			}
		}

		// Gestisco la concatenazione degli input
		PdfCopy copy;
		PdfReader reader =null;
		System.out.println("output:" + outputPDF);
		com.itextpdf.text.Document document = new com.itextpdf.text.Document();
		// PdfCopy copies each page unchanged, keeping its own page size. The Document default size
		// has no effect on copied pages.
		copy = new PdfCopy(document, new FileOutputStream(outputPDF));
		document.open();
		System.out.println("nodi:" + inputsLst.getLength());
		// Eseguo la concatenazione degli input
		for (int s = 0; s < inputsLst.getLength(); s++) {
			// sono nell'elemento inputs
			tagParam = getTagNameFromElement(inputsLst.item(s));
			// elemento input + path
			if(tagParam.equals("input")){
				String inputPDF = getDataFromElement((Element)inputsLst.item(s)); 
				System.out.println("input:" + inputPDF);
				// costruisco il reader dell'input
				reader = new PdfReader(inputPDF);
				// verifico il numero di pagine
				int n = reader.getNumberOfPages();
				int page = 0;
				// aggiungo le pagine al pdf in uscita
				while (page < n) { 
					page++; 
					// Page numbers in PdfReader start at 1. page is incremented before use, so the
					// loop copies pages 1 to n. An input with zero pages adds nothing.
					copy.addPage(copy.getImportedPage(reader, page));
				} 
				copy.freeReader(reader);
				reader.close();
			}		
		}
		// chiudo il document
		document.close();
		// verifico se devo cancellare gli input 
		// ed esegue cancellazione 
		for (int s = 0; s < inputsLst.getLength(); s++) {
			// sono nell'elemento inputs
			tagParam = getTagNameFromElement(inputsLst.item(s));
			// elemento input + path
			if(tagParam.equals("input")){
				String inputPDF = getDataFromElement((Element)inputsLst.item(s));
				deleteInputFile = 0;
				// As in overlay, deletion runs only after the concatenated output is closed, and
				// only a delete value of exactly 1 deletes the file.
				String attrDelete = getAttrFromElement(inputsLst.item(s), "delete");
				if (attrDelete.isEmpty())
					deleteInputFile = 0;
				else
					deleteInputFile =Integer.parseInt(attrDelete);
				// cancello, se specificato
				if ( deleteInputFile.equals(1) ) {
					System.out.println("cancello input:" + inputPDF);
					String delResult = deleteInput(inputPDF);
					if ( delResult.equalsIgnoreCase("failed") ) {
						System.out.println("cancellazione input:" + inputPDF + "fallita.");
					}
				}
			}
		}
		return true;
	}

	// -------------------------------------------------------------------------
	/*
	 * Esegue il flatten di tutti i campi del form.
	 */
	// -------------------------------------------------------------------------
	public static boolean flatten (Node paramNode)
			throws 	IOException, DocumentException
	{
		NodeList paramNodeLst = paramNode.getChildNodes();
		String inputPDF  = "";
		String outputPDF = "";
		String tagParam = "";
		// Recupero i parametri di lavoro
		for (int s = 0; s < paramNodeLst.getLength(); s++) {
			// sono nell'elemento name="flatten"
			tagParam = getTagNameFromElement(paramNodeLst.item(s));
			if(tagParam.equals("input")){
				inputPDF = getDataFromElement((Element)paramNodeLst.item(s)); 
			} else if(tagParam.equals("output")) {
				outputPDF = getDataFromElement((Element)paramNodeLst.item(s));
			}
		}		
		// Costruisco il reader dell'input
		PdfReader reader = new PdfReader(inputPDF);
		// Creo il writer con uno stampo dell'input
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPDF), '\0', false );
		// Imposto il flattering del form PDF 
		stamper.setFormFlattening(true);
		// Chiudo lo stamper
		stamper.close();
		reader.close();
		return true;
	}
	
	// -------------------------------------------------------------------------
	/*
	 * Esegue il rendering di un file xhtml in un file pdf,
	 * cancellando l'input se specificato.
	 */
	public static boolean xhtmlrender (Node paramNode)
			throws IOException, com.lowagie.text.DocumentException, TransformerException, 
			TransformerConfigurationException, SAXException, ParserConfigurationException, 
			FileNotFoundException
	{
		NodeList paramNodeLst = paramNode.getChildNodes();
		String inputXHTML  = "";
		Integer deleteInputFile = 0;		
		String outputPDF = "";
		String tagParam = "";
		
		// Recupero i parametri di lavoro
		for (int s = 0; s < paramNodeLst.getLength(); s++) {
			// sono nell'elemento name="xhtmlrender"
			tagParam = getTagNameFromElement(paramNodeLst.item(s));
			if(tagParam.equals("input")){
				inputXHTML = getDataFromElement((Element)paramNodeLst.item(s));
				// check se input deve essere cancellato
				deleteInputFile = 0;
				// When several input elements are given, the path and delete flag of the last one
				// win. Only that file is rendered and possibly deleted.
				String attrDelete = getAttrFromElement(paramNodeLst.item(s), "delete");
				if (attrDelete.isEmpty())
					deleteInputFile = 0;
				else
					deleteInputFile =Integer.parseInt(attrDelete);
			} else if(tagParam.equals("output")) {
				outputPDF = getDataFromElement((Element)paramNodeLst.item(s));
			}
		}		

		// Esegue il rendering di una pagina xhtml
		ItaH2P.renderXHTML(inputXHTML, outputPDF);
		
		// Cancello, se specificato, l'input
		if ( deleteInputFile.equals(1) ) {
			// The input is deleted only after renderXHTML returned without an exception.
			System.out.println("cancello input:" + inputXHTML);
			String delResult = deleteInput(inputXHTML);
			if ( delResult.equalsIgnoreCase("failed") ) {
				System.out.println("cancellazione input:" + inputXHTML + "fallita.");
			}
		}
		
		return true;
	}

	// -------------------------------------------------------------------------
	/*
	 * Execute the tasks are specified in the XML file to which the path is
	 * received as an input parameter.
	 * Typical tasks are: dump data fields, fill modules, flattening, watermarking, ... 
	 */
	public static void main(String[] args){
		// Recupero input parameters
		String xmlTaskFile = args[0];
		// args[0] must be the path of the task XML file. Without an argument, an
		// ArrayIndexOutOfBoundsException is thrown before any KO line is printed.
		String taskName = "";
		// Definisco i parser ed i path
		DocumentBuilder db = null;
		Document doc = null;
		File file = new File(xmlTaskFile);
		try {
			// Inizializzo i parser del documento XML 
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Disabilito le entita' esterne
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// load-external-dtd is a Xerces feature name. setFeature throws
			// ParserConfigurationException on a parser that does not support it, which ends in the
			// outer catch with code 99.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();
			// Processo l'XML con i task
			try {
				// Parse failures have their own codes: 01 for I/O errors and 02 for malformed XML.
				// Both exit before any task runs.
				doc = db.parse(file);
			} catch(IOException e){
				System.out.println("KO|01|" + e.getMessage());
				System.exit(1);
			} catch(SAXException e){
				System.out.println("KO|02|" + e.getMessage());
				System.exit(1);
			}
			// Prepara il documento per il processing
			doc.getDocumentElement().normalize();
			// Inizializzo l'HashMap dei risultati
			Map<String, Object> results = new HashMap<String, Object>();
			// Recupero il parent dei task da eseguire
			NodeList taskLst = doc.getElementsByTagName("task");
			// Esegue i task nella sequenza indicata nell'XML
			for(int s = 0; s < taskLst.getLength() ; s++){
				// Recupero il nome del task
				taskName = getAttrFromElement(taskLst.item(s), "name");
				// The first token after OK/KO on stdout is a status code. 00 means the task
				// completed. 03 is an IOException and 04 a DocumentException; for xhtmlrender, 04
				// also covers transformer, SAX and parser errors. 05 is an unknown task name, and
				// 99 is any other exception. Tasks run in document order. The first KO other than
				// 05 exits with status 1, and later tasks are not run.
				if(taskName.equals("fill_form")){
					// Compilo i campi del form.
					try {
					  fill_form(taskLst.item(s));
					  System.out.println("OK|00|Task: " + taskName + " - Completato.");
					} catch(IOException e){
					  System.out.println("KO|03|" + e.getMessage());
					  System.exit(1);
					} catch(DocumentException e){
					  System.out.println("KO|04|" + e.getMessage());
					  System.exit(1);
					}

				} else if(taskName.equals("dump_data_fields")){
					// Salvo i campi del form.
					try {
					  dump_data_fields(taskLst.item(s));
					  System.out.println("OK|00|Task: " + taskName + " - Completato.");
					} catch(IOException e){
					  System.out.println("KO|03|" + e.getMessage());
					  System.exit(1);
					} catch(DocumentException e){
					  System.out.println("KO|04|" + e.getMessage());
					  System.exit(1);
					}
					
				} else if(taskName.equals("dump_xml")){
					// Salvo la struttura XML del file PDF.
					try {
					  dump_xml(taskLst.item(s));
					  System.out.println("OK|00|Task: " + taskName + " - Completato.");
					} catch(IOException e){
					  System.out.println("KO|03|" + e.getMessage());
					  System.exit(1);
					} catch(DocumentException e){
					  System.out.println("KO|04|" + e.getMessage());
					  System.exit(1);
					}
				} else if(taskName.equals("flatten")){
					// Appiattisco il file
					try {
					  flatten(taskLst.item(s));
					  System.out.println("OK|00|Task: " + taskName + " - Completato.");
					} catch(IOException e){
					  System.out.println("KO|03|" + e.getMessage());
					  System.exit(1);
					} catch(DocumentException e){
					  System.out.println("KO|04|" + e.getMessage());
					  System.exit(1);
					} catch (Exception e) {
						  System.out.println("KO|99|" + e.getMessage());
						  System.exit(1);
					  }
					
				} else if(taskName.equals("cat")){
					// Concatenazione di input nell'output
					try {
					  cat(taskLst.item(s));
					  System.out.println("OK|00|Task: " + taskName + " - Completato.");
					} catch(IOException e){
					  System.out.println("KO|03|" + e.getMessage());
					  System.exit(1);
					} catch(DocumentException e){
					  System.out.println("KO|04|" + e.getMessage());
					  System.exit(1);
					}
					
				} else if(taskName.equals("overlay")){
					// Concatenazione di input con sovrapposizione
					try {
					  overlay(taskLst.item(s));
					  System.out.println("OK|00|Task: " + taskName + " - Completato.");
					} catch(IOException e){
					  System.out.println("KO|03|" + e.getMessage());
					  System.exit(1);
					} catch(DocumentException e){
					  System.out.println("KO|04|" + e.getMessage());
					  System.exit(1);
					}
					
				} else if(taskName.equals("watermark")){
					// Aggiungi watermark
					try {
					  watermark(taskLst.item(s));
					  System.out.println("OK|00|Task: " + taskName + " - Completato.");
					} catch(IOException e){
					  System.out.println("KO|03|" + e.getMessage());
					  System.exit(1);
					} catch(DocumentException e){
					  System.out.println("KO|04|" + e.getMessage());
					  System.exit(1);
					}
					
				} else if(taskName.equals("encrypt")){
					// Encripta input in output
					try {
					  encrypt(taskLst.item(s));
					  System.out.println("OK|00|Task: " + taskName + " - Completato.");
					} catch(IOException e){
					  System.out.println("KO|03|" + e.getMessage());
					  System.exit(1);
					} catch(DocumentException e){
					  System.out.println("KO|04|" + e.getMessage());
					  System.exit(1);
					}
					
				} else if(taskName.equals("xhtmlrender")){
					// Esegue il rendering di una pagina xhtml
					try {
					  xhtmlrender(taskLst.item(s));
					  System.out.println("OK|00|Task: " + taskName + " - Completato.");
					} catch(IOException e){
					  System.out.println("KO|03|" + e.getMessage());
					  System.exit(1);
					} catch(com.lowagie.text.DocumentException e){
						System.out.println("KO|04|" + e.getMessage());
						System.exit(1);
					} catch(TransformerException e){
						System.out.println("KO|04|" + e.getMessage());
						System.exit(1);
					} catch(SAXException e){
						System.out.println("KO|04|" + e.getMessage());
						System.exit(1);
					} catch(ParserConfigurationException e){
						System.out.println("KO|04|" + e.getMessage());
						System.exit(1);
					} catch (Exception e) {
						  System.out.println("KO|99|" + e.getMessage());
						  e.printStackTrace();
						  System.exit(1);
					  }
					
				} else {
					System.out.println("KO|05|Task: " + taskName + " - Non implementato.");

				}
			}		
		} catch(Exception e){
			// Exceptions not caught by a task branch land here with code 99. These include a
			// NumberFormatException from a non-numeric coordinate, rotation or delete value, and a
			// NullPointerException from a missing required element. Stdout also carries plain
			// progress lines without an OK/KO prefix, so callers parsing results must filter on
			// the prefix.
			System.out.println("KO|99|" + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}		
		// The exit status is 0 even when some task names produced KO|05, because an unknown task
		// does not stop the loop.
		System.exit(0);
	}
}
