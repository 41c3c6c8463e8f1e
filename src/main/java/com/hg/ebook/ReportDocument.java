/*
 * Loads a JPD document from one of three sources (a Jpd's byte buffers, a map of input streams, or
 * a classpath folder) and exposes it as pages, headings, shapes, fonts and form fields. Every read
 * goes through openResource, which returns a stream for a named entry such as "info", "heading", a
 * page number or "img0". The constructor runs load, which reads the header, builds the heading
 * tree, reads shape paths and, if the document holds data, fills form fields from XML. Pages are
 * built on demand as Slide objects and kept in a small cache that getPage trims around the current
 * page, while form fields per page are cached separately and never evicted. The same pages feed
 * printing, field access and export to JPD/JAR archives, plain text, HTML, images or XML.
 */
package com.hg.ebook;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * A JPD document that can be rendered, printed and exported.
 * </p>
 */

public class ReportDocument implements Printable
{

   /**
    * Top-level heading markers; nested headings hang off these through their items lists, built in
    * load.
    */
   public ArrayList topHeadings = new ArrayList();

   /**
    * Glyph outlines from the "font" entry, read lazily by getFonts; null until first requested.
    */
   public ArrayList fonts = null;

   /**
    * Paths read from the "shape" entry, in file order.
    */
   public ArrayList shapes = new ArrayList();

   public int version;

   /**
    * Entry name to stream; every stored stream is rewound by openResource before each use, so it
    * must support reset.
    */
   private Map entries;

   /**
    * Number of "img" entries, used by export to copy img0 up to img(imageCount - 1).
    */
   private int imageCount;

   /**
    * When set, resources are read from the classpath under this folder instead of from entries.
    */
   public String basePath;

   /**
    * Document title.
    */
   public String title = "";

   /**
    * Document author.
    */
   public String author = "";

   /**
    * Filled from the "info" entry during load.
    */
   public String creator = "";

   /**
    * Document keywords.
    */
   public String keywords = "";

   /**
    * Date when the JPD document was created.
    */
   public Date created = new Date();

   /**
    * Defaults below stay in effect if the "info" entry is missing or too short.
    */
   public int pageCount = 1;

   public int pageWidth = 595;

   public int pageHeight = 841;

   /**
    * Written as the id attribute of the XML form root.
    */
   public String formId = "";

   /**
    * When true, load fills field values from the "data" entry and export writes a fresh "data"
    * entry.
    */
   public boolean hasData = false;

   /**
    * Slide cache keyed by the page index as a String; trimmed in getPage.
    */
   private HashMap pageCache = new HashMap();

   // maximum number of cached pages
   private static final int MAX_CACHED_PAGES = 10;

   /**
    * Form field lists keyed by Integer page index; entries are never removed.
    */
   private HashMap itemCache = new HashMap();

   /**
    * Runtime class names copied into JAR exports; stays empty if the "viewcls" list can't be read.
    */
   private static String[] classNames = new String[0];
   static {
      // The first line of "viewcls" is split on commas; any failure, such as a missing resource,
      // is swallowed and leaves the empty array.
      try {
         // Class.getResourceAsStream resolves a name without a leading slash relative to the
         // package of Resource.
         BufferedReader reader = new BufferedReader(new InputStreamReader(Resource.class.getResourceAsStream("viewcls")));
         classNames = reader.readLine().split(",");
      }
      catch (Exception exception) {}
   }
   /**
    * Extra resources copied by addRuntimeClasses, each under PACKAGE_PATH.
    */
   private static final String[] resourceNames = { "zh_CN", "viewcls" };
   private static final String[] gifNames = { "zoomin", "zoomout", "print", "query", "slide", "doc", "first", "pre", "next",
            "last", "about", "save", "open", "err", "full" };

   /**
    * Prefix for every archive entry; JPD content goes under its "0/" subfolder.
    */
   public static final String PACKAGE_PATH = "com/hg/ebook/";

   /**
    * @param jpd an instance of {@link com.hg.ebook.Jpd Jpd}.
    */
   public ReportDocument(Jpd jpd)
   {
      // Each buffer is turned into a ByteArrayInputStream, whose reset rewinds to the start, so
      // openResource can hand the same entry out again.
      entries = new HashMap();
      for (Iterator iter = jpd.entries.keySet().iterator(); iter.hasNext();) {
         String key = (String) iter.next();
         entries.put(key, new ByteArrayInputStream(((ByteArrayOutputStream) jpd.entries.get(key)).toByteArray()));
      }
      load();
   }

   public ReportDocument(Map entries)
   {
      // The map is kept as given, not copied.
      this.entries = entries;
      load();
   }

   public ReportDocument(String basePath)
   {
      this.basePath = basePath;
      load();
   }

   private void load()
   {
      // read basic info
      try {
         // Fields are read in a fixed order; if the stream ends early, the fields not yet read
         // keep their defaults and the error is swallowed.
         DataInputStream input = new DataInputStream(openResource("info"));
         version = input.readInt();
         pageCount = input.readInt();
         pageWidth = input.readInt();
         pageHeight = input.readInt();
         title = input.readUTF();
         author = input.readUTF();
         keywords = input.readUTF();
         creator = input.readUTF();
         created = new Date(input.readLong());
         imageCount = input.readInt();
         // If reading formId below fails, formId keeps the creation time in milliseconds as text.
         formId = String.valueOf(created.getTime());
         formId = input.readUTF();
         hasData = input.readBoolean();
      }
      catch (Exception exception) {}
      // An empty title falls back to a localized default.
      if (title.length() == 0)
         title = Resource.getString("JPD Explorer");

      // read heading info
      ArrayList headingRefs = new ArrayList();
      // Each heading record is an int, a UTF string and three ints; the loop ends only by the
      // exception thrown at end of data, so all the steps below run inside the catch block.
      try {
         headingRefs = new ArrayList();
         DataInputStream input = new DataInputStream(openResource("heading"));
         while (true)
            headingRefs.add(new Marker(input.readInt(), input.readUTF(), input.readInt(), input.readInt(), input.readInt()));
      }
      catch (Exception e) {
         // Each heading is attached to the nearest earlier heading with a smaller kind, searching
         // backwards; for kinds 1 "A", 2 "B", 2 "B", the second "B" has the same label as A's last
         // child and is removed.
         for (int i = 0; i < headingRefs.size(); i++) {
            Marker headingRef = (Marker) headingRefs.get(i);
            boolean valid = false;
            for (int j = i - 1; j >= 0; j--) {
               Marker ref = (Marker) headingRefs.get(j);
               if (ref.kind < headingRef.kind) {
                  if (ref.items == null) {
                     ref.items = new ArrayList();
                     ref.items.add(headingRef);
                     valid = true;
                     break;
                  }
                  else if (!((Marker) ref.items.get(ref.items.size() - 1)).label.equals(headingRef.label)) {
                     ref.items.add(headingRef);
                     valid = true;
                     break;
                  }
                  else {
                     // Decrementing i after removal keeps the loop on the element that moved into
                     // this slot.
                     headingRefs.remove(i--);
                     valid = true;
                     break;
                  }
               }
            }
            // With no parent found the heading becomes top-level, unless it repeats the label of
            // the last top-level heading, in which case it is dropped.
            if (!valid) {
               if (topHeadings.size() == 0
                        || !((Marker) topHeadings.get(topHeadings.size() - 1)).label.equals(headingRef.label)) {
                  topHeadings.add(headingRef);
               }
               else {
                  if (topHeadings.size() > 0) {
                     headingRefs.remove(i--);
                  }
               }
            }
         }

         // read shape entries
         try {
            // Blocks are read until newBlock or a read fails, which ends the loop; shapes read
            // before the failure are kept.
            DataInputStream input = new DataInputStream(openResource("shape"));
            while (true) {
               byte[] b = ReportDocument.newBlock(input);
               input.read(b);
               shapes.add(readPath(b));
            }
         }
         catch (Exception error) {}

         // assign values
         if (hasData) {
            // Loading values calls setFieldValue, which builds the form fields of every page, so
            // each page is constructed once during load.
            ByteArrayInputStream input = (ByteArrayInputStream) openResource("data");
            if (input.available() > 0) {
               this.loadValues(input);
            }
         }
      }
   }

   /**
    * Reads a length prefix and allocates that many bytes; a negative length or one above
    * input.available() throws EOFException, which callers use as their end-of-data signal.
    */
   private static byte[] newBlock(DataInputStream input) throws IOException
   {
      int size = input.readInt();
      if (size < 0 || size > input.available()) {
         throw new EOFException();
      }
      return new byte[size];
   }

   /**
    * Decodes a path as int opcodes each followed by its float coordinates: 0 move (2 floats), 1
    * line (2), 2 quadratic (4), 3 cubic (6), 4 close (none).
    */
   private static Shape readPath(byte[] b)
   {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(b));
      GeneralPath path = new GeneralPath();
      try {
         while (true) {
            // Other opcodes match no case and read nothing more, so the next int is taken as an
            // opcode.
            switch (input.readInt()) {
               case 0: // move
                  path.moveTo(input.readFloat(), input.readFloat());
                  break;
               case 1: // line
                  path.lineTo(input.readFloat(), input.readFloat());
                  break;
               case 2: // quadratic
                  path.quadTo(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
                  break;
               case 3: // cubic
                  path.curveTo(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat(), input
                           .readFloat(), input.readFloat());
                  break;
               case 4:// close
                  path.closePath();
                  break;
            }
         }
      }
      catch (Exception error) {}

      // Reading past the end of the block throws, and the path built up to that point is returned.
      return path;
   }

   /**
    * Returns a cached Slide or builds one; a new slide is stored before trimming, so the returned
    * page is never evicted by that call.
    */
   public Slide getPage(int currentPageIndex)
   {
      String key = String.valueOf(currentPageIndex);
      if (pageCache.containsKey(key)) {
         return (Slide) pageCache.get(key);
      }
      else {
         Slide slide = new Slide(this, currentPageIndex);
         pageCache.put(key, slide);
         // clear cached pages
         if (pageCache.size() > ReportDocument.MAX_CACHED_PAGES) {
            for (int i = currentPageIndex - 5; i >= 0; i--) {
               if (pageCache.containsKey(String.valueOf(i))) {
                  pageCache.remove(String.valueOf(i));
               }
            }
            for (int i = currentPageIndex + 5; i < pageCount; i++) {
               if (pageCache.containsKey(String.valueOf(i))) {
                  pageCache.remove(String.valueOf(i));
               }
            }
         }
         return slide;
      }
   }

   /**
    * Builds every page through getPage, so the page cache is trimmed along the way.
    */
   public ArrayList getAllItems()
   {
      ArrayList items = new ArrayList();

      for (int i = 0; i < pageCount; i++) {
         items.addAll(getPage(i).getTextItems());
      }
      return items;
   }

   /**
    * Validate form fields
    */
   public boolean validateFields()
   {
      // Returns false at the first item whose readValue throws, or that is not a FormField; pages
      // with no field list are skipped.
      for (int i = 0; i < pageCount; i++) {
         ArrayList items = this.getPageItems(i, true);
         if (items != null) {
            for (int j = 0; j < items.size(); j++) {
               try {
                  FormField textField = (FormField) items.get(j);
                  textField.readValue();
               }
               catch (Exception error) {
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * Get field value.
    * 
    * @param name field name
    */
   public String getFieldValue(String name)
   {
      // Returns the first match in page order, or "" when no field has that name.
      for (int i = 0; i < pageCount; i++) {
         ArrayList items = this.getPageItems(i, true);
         if (items != null) {
            for (int j = 0; j < items.size(); j++) {
               FormField textField = (FormField) items.get(j);
               if (name.equals(textField.name)) {
                  return textField.readValue();
               }
            }
         }
      }
      return "";
   }

   /**
    * Enable or disable fields.
    * 
    * @param name field name
    * @param enabled enabled state
    */
   public void setFieldEnabled(String name, boolean enabled)
   {
      // Applies to every field with that name, duplicates on any page included.
      for (int i = 0; i < pageCount; i++) {
         ArrayList items = this.getPageItems(i, true);
         if (items != null) {
            for (int j = 0; j < items.size(); j++) {
               FormField textField = (FormField) items.get(j);
               if (name.equals(textField.name)) {
                  textField.setEnabled(enabled);
               }
            }
         }
      }
   }

   /**
    * Set field value.
    * 
    * @param name field name
    * @param value value to set
    */
   public void setFieldValue(String name, String value)
   {
      // Like setFieldEnabled, every field with the name gets the value; an unknown name changes
      // nothing.
      for (int i = 0; i < pageCount; i++) {
         ArrayList items = this.getPageItems(i, true);
         if (items != null) {
            for (int j = 0; j < items.size(); j++) {
               FormField textField = (FormField) items.get(j);
               if (name.equals(textField.name)) {
                  textField.setValue(value);
               }
            }
         }
      }
   }

   /**
    * Each non-button field adds "&name=value" with both parts URL-encoded, so a field a with value
    * "x y" gives "&a=x+y"; no fields give "".
    */
   public String toQueryString(String encoding) throws Exception
   {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < pageCount; i++) {
         ArrayList items = this.getPageItems(i, true);
         if (items != null) {
            for (int j = 0; j < items.size(); j++) {
               FormField textField = (FormField) items.get(j);
               if (!textField.type.equals("button")) {
                  buffer.append("&").append(ReportDocument.urlEncode(textField.name, encoding)).append("=").append(
                           ReportDocument.urlEncode(textField.readValue(), encoding));
               }
            }
         }
      }
      return buffer.toString();
   }

   /**
    * Encode data to xml format, based on Form fields.
    * 
    * @param encoding XML encoding
    */
   public String toXml(String encoding) throws Exception
   {
      // The XML is written in the given encoding and decoded with the same one, so the string
      // matches the declared encoding.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      this.writeXml(encoding, baos);
      return new String(baos.toByteArray(), encoding);
   }

   /**
    * Load data for form fields.
    * 
    * @param input XML format input stream
    */
   public void loadValues(InputStream input)
   {
      // Any parsing or lookup error is swallowed; fields set before the error keep their new
      // values.
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // These features turn off external entity and external DTD loading before parsing.
         factory.setValidating(false);
         // do not resolve external entities or DTDs
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document document = builder.parse(input);
         document.getDocumentElement().normalize();

         // Only direct children of the first node named "item" are used; each needs a name
         // attribute.
         NodeList list = document.getFirstChild().getChildNodes();
         for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if ("item".equals(node.getNodeName())) {
               // An item with no child node, such as an empty element, sets the value to "".
               String value = node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : "";
               this.setFieldValue(node.getAttributes().getNamedItem("name").getNodeValue(), value);
            }
         }
      }
      catch (Throwable th) {}
      finally {
         try {
            // The stream is closed whether or not parsing succeeded.
            input.close();
         }
         catch (IOException e) {}
      }
   }

   /**
    * Write form field data as XML.
    * 
    * @param encoding XML encoding
    */
   public void writeXml(String encoding, OutputStream output) throws Exception
   {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document document = builder.newDocument();
      // Produces <form id="..."> with one <item name="..."> per non-button field, its value held
      // in a CDATA section.
      Element root = document.createElement("form");
      root.setAttribute("id", formId);
      document.appendChild(root);

      for (int i = 0; i < pageCount; i++) {
         ArrayList items = this.getPageItems(i, true);

         if (items != null) {
            for (int j = 0; j < items.size(); j++) {
               FormField textField = (FormField) items.get(j);
               if (!textField.type.equals("button")) {
                  Element item = document.createElement("item");
                  item.setAttribute("name", textField.name);
                  CDATASection section = document.createCDATASection(textField.readValue());
                  item.appendChild(section);
                  root.appendChild(item);
               }
            }
         }
      }

      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      DOMSource ds = new DOMSource(document);
      transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
      // Output is indented by the default Transformer.
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(ds, new StreamResult(output));
   }

   /**
    * If the encoding is not supported, the text is returned unencoded.
    */
   static public String urlEncode(String text, String encoding)
   {
      try {
         return URLEncoder.encode(text, encoding);
      }
      catch (UnsupportedEncodingException error) {
         return text;
      }
   }

   /**
    * Follows the Printable contract: PAGE_EXISTS for pages below pageCount, NO_SUCH_PAGE after.
    */
   public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
   {
      if (pageIndex < pageCount) {
         Graphics2D g = (Graphics2D) graphics;
         if (pageFormat != null) {
            double x = pageFormat.getImageableX();
            double y = pageFormat.getImageableY();
            double w = pageFormat.getImageableWidth();
            double h = pageFormat.getImageableHeight();
            // A translated, clipped copy of the graphics holds the page transform, so the caller's
            // graphics keep their state; it is disposed after rendering.
            g = (Graphics2D) g.create((int) x, (int) y, (int) w, (int) h);
            // The page is stretched to fill the imageable area on each axis separately, so width
            // 595 into a 451 wide area scales x by about 0.758 whatever the y factor.
            g.scale(w / this.pageWidth, h / this.pageHeight);
         }
         this.getPage(pageIndex).render(g);
         if (pageFormat != null) {
            g.dispose();
         }
         return PAGE_EXISTS;
      }
      else {
         return NO_SUCH_PAGE;
      }
   }

   /**
    * Targets are tried in array order at each position and replaced text is never rescanned, so
    * the "&" inside an emitted "&lt;" is not escaped again: "a<b" becomes "a&lt;b".
    */
   private static String replaceAll(String src, String[] target, String[] replacement)
   {
      StringBuffer buffer = new StringBuffer();
      int index = 0;
      for (int i = 0; i < src.length();) {
         boolean replace = false;
         for (int j = 0; j < target.length; j++) {
            String s = target[j];
            if (i + s.length() <= src.length() && src.substring(i, i + s.length()).equals(s)) {
               // Text between the last replacement and this match is copied unchanged before the
               // replacement.
               buffer.append(src.substring(index, i)).append(replacement[j]);
               index = i + s.length();
               i += s.length();
               replace = true;
               break;
            }
         }
         if (!replace) {
            i++;
         }
      }
      // Copies any text after the last replacement.
      if (index < src.length())
         buffer.append(src.substring(index));
      return buffer.toString();
   }

   /**
    * Format names are matched case-insensitively; xFactor and yFactor only affect image formats.
    */
   public void export(OutputStream outstream, String format, double xFactor, double yFactor) throws Exception
   {
      format = format.toLowerCase();
      if (format.equals("jar") || format.equals("jpd")) {
         // Entries go under com/hg/ebook/0/: data first when hasData, then info, heading, font and
         // shape, pages 1 to pageCount, then images.
         ZipOutputStream output = new ZipOutputStream(outstream);

         String[] names = new String[] { "info", "heading", "font", "shape" };
         String parent = PACKAGE_PATH + "0/";
         if (this.hasData) {
            // The return value of validateFields is not used here.
            this.validateFields();
            output.putNextEntry(new ZipEntry(parent + "data"));
            // The data entry is regenerated from the current field values in UTF-8 rather than
            // copied.
            this.writeXml("utf-8", output);
         }
         for (int i = 0; i < names.length; i++) {
            output.putNextEntry(new ZipEntry(parent + names[i]));
            StreamUtil.copy(openResource(names[i]), output);
         }
         for (int i = 1; i <= pageCount; i++) {
            output.putNextEntry(new ZipEntry(parent + i));
            StreamUtil.copy(openResource(String.valueOf(i)), output);
         }
         for (int i = 0; i < imageCount; i++) {
            output.putNextEntry(new ZipEntry(parent + "img" + i));
            StreamUtil.copy(openResource("img" + i), output);
         }
         // A JAR also gets the viewer classes, icons, resources and manifests.
         if (format.equals("jar")) {
            ReportDocument.addRuntimeClasses(output);
         }
         output.flush();
         output.close();
      }
      else if (format.equals("txt")) {
         // OutputStreamWriter without a charset uses the platform default encoding.
         PrintWriter writer = new PrintWriter(new OutputStreamWriter(outstream));
         for (int i = 0; i < this.pageCount; i++) {
            Slide slide = this.getPage(i);
            for (int j = 0; j < slide.commands.size(); j++) {
               DrawOp op = (DrawOp) slide.commands.get(j);
               // text drawing operations
               if (op.opCode == DrawOp.drawString || op.opCode == DrawOp.drawTextShaped) {
                  String text = (String) op.args[0];
                  writer.println(text);
               }
            }
         }
         writer.flush();
      }
      else if (format.equals("html") || format.equals("htm")) {
         PrintWriter writer = new PrintWriter(new OutputStreamWriter(outstream));
         writer.println("<html>");
         writer.println("<body>");
         // The latest font and color seen carry across pages and apply to each later text
         // operation.
         Font currentFt = null;
         Color currentCr = null;
         StringBuffer buffer = new StringBuffer();
         for (int i = 0; i < this.pageCount; i++) {
            Slide slide = this.getPage(i);
            for (int j = 0; j < slide.commands.size(); j++) {
               DrawOp op = (DrawOp) slide.commands.get(j);
               // color and paint operations
               if (op.opCode == DrawOp.setColor
                        || (op.opCode == DrawOp.setPaint && (op.args[0] instanceof Color))) {
                  currentCr = (Color) op.args[0];
               }
               // font operation
               else if (op.opCode == DrawOp.setFont) {
                  currentFt = (Font) op.args[0];
               }
               // text drawing operations
               else if (op.opCode == DrawOp.drawString || op.opCode == DrawOp.drawTextShaped) {
                  buffer.setLength(0);
                  buffer.append("<div style=\"");
                  if (currentFt != null) {
                     // Builds a CSS font shorthand such as "font: bold 12pt Arial;" for a bold,
                     // non-italic 12 point font.
                     buffer.append("font:");
                     if (currentFt.isItalic()) {
                        buffer.append("italic");
                     }
                     if (currentFt.isBold()) {
                        buffer.append(" ").append("bold");
                     }
                     buffer.append(" ").append(currentFt.getSize()).append("pt");
                     buffer.append(" ").append(currentFt.getFontName());
                     buffer.append(";");
                  }
                  if (currentCr != null) {
                     // Each channel becomes two hex digits, padding single digits with "0":
                     // Color(10, 200, 255) gives #0ac8ff.
                     buffer.append("color:");
                     buffer.append("#");
                     if (Integer.toHexString(currentCr.getRed()).length() == 1) {
                        buffer.append("0").append(Integer.toHexString(currentCr.getRed()));
                     }
                     else {
                        buffer.append(Integer.toHexString(currentCr.getRed()));
                     }
                     if (Integer.toHexString(currentCr.getGreen()).length() == 1) {
                        buffer.append("0").append(Integer.toHexString(currentCr.getGreen()));
                     }
                     else {
                        buffer.append(Integer.toHexString(currentCr.getGreen()));
                     }
                     if (Integer.toHexString(currentCr.getBlue()).length() == 1) {
                        buffer.append("0").append(Integer.toHexString(currentCr.getBlue()));
                     }
                     else {
                        buffer.append(Integer.toHexString(currentCr.getBlue()));
                     }
                  }
                  buffer.append("\">");
                  String content = (String) op.args[0];
                  // Spaces become &nbsp; so runs of spaces survive HTML whitespace collapsing.
                  content = ReportDocument.replaceAll(content, new String[] { "<", ">", " ", "&" }, new String[] { "&lt;",
                           "&gt;", "&nbsp;", "&amp;" });
                  buffer.append(content).append("</div>");
                  writer.println(buffer.toString());
               }
            }
         }
         writer.println("</body>");
         writer.println("</html>");
         writer.flush();
      }
      else {
         // Any other format is tried as an ImageIO writer name, such as "png"; when none exists,
         // only "xml" is accepted.
         Iterator writers = ImageIO.getImageWritersByFormatName(format);
         if (writers.hasNext()) {
            if (this.pageCount > 1) {
               // Several pages go into a ZIP with entries "1.png", "2.png" and so on; a single
               // page is written straight to the stream.
               outstream = new ZipOutputStream(outstream);
            }
            for (int i = 0; i < this.pageCount; i++) {
               // Pixel size is the page size times the factor, truncated: width 595 with xFactor 2
               // gives 1190.
               BufferedImage image = new BufferedImage((int) (this.pageWidth * xFactor), (int) (this.pageHeight * yFactor),
                        BufferedImage.TYPE_INT_RGB);
               Graphics2D graphic = (Graphics2D) image.getGraphics();
               if (xFactor != 1 || yFactor != 1)
                  graphic.scale(xFactor, yFactor);
               ReportDocument.setRenderHints(graphic);
               graphic.setColor(Color.WHITE);
               // The fill uses page units because the graphics are already scaled, so it covers
               // the whole image.
               graphic.fillRect(0, 0, this.pageWidth, this.pageHeight);
               this.getPage(i).render(graphic);
               graphic.dispose();
               if (this.pageCount > 1) {
                  ((ZipOutputStream) outstream).putNextEntry(new ZipEntry((i + 1) + "." + format));
               }
               ImageIO.write(image, format, outstream);
            }
         }
         else {
            if (format.equals("xml")) {
               this.writeXml("utf-8", outstream);
            }
            else {
               throw new Exception(Resource.getString("FormatNotSupport", new String[] { format }));
            }
         }
      }
      // Closing the stream also finishes the ZIP when pages were zipped.
      outstream.close();
   }

   /**
    * Returns a stream for a named entry, or an empty stream when no source is set, the entry is
    * missing or reading fails.
    */
   public InputStream openResource(String key)
   {
      if (basePath != null) {
         // Classpath resources are read fully into memory; a failure while copying leaves whatever
         // bytes were read.
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         InputStream input = Resource.class.getResourceAsStream(basePath + "/" + key);
         try {
            StreamUtil.copy(input, baos);
            input.close();
         }
         catch (Exception e) {}
         return new ByteArrayInputStream(baos.toByteArray());
      }
      else if (entries != null) {
         try {
            InputStream in = (InputStream) entries.get(key);
            // The same stream object is rewound and returned on each call, so two readers of one
            // entry share its position.
            in.reset();
            return in;
         }
         catch (Exception error) {
            return new ByteArrayInputStream(new byte[0]);
         }
      }
      else {
         return new ByteArrayInputStream(new byte[0]);
      }
   }

   public String toString()
   {
      return this.title;
   }

   /**
    * Glyph outlines use the same length-prefixed path blocks as shapes; reading stops at the first
    * bad or missing block.
    */
   public ArrayList getFonts()
   {
      if (fonts == null) {
         fonts = new ArrayList();
         try {
            DataInputStream input = new DataInputStream(openResource("font"));
            while (true) {
               byte[] b = ReportDocument.newBlock(input);
               input.read(b);
               fonts.add(readPath(b));
            }
         }
         catch (Exception e) {}
      }
      return fonts;
   }

   /**
    * Copies each class listed in classNames, each icon and each resource name into PACKAGE_PATH,
    * then the manifest twice: in the package folder and as META-INF/MANIFEST.MF.
    */
   public static void addRuntimeClasses(ZipOutputStream output) throws IOException
   {
      for (int i = 0; i < ReportDocument.classNames.length; i++) {
         output.putNextEntry(new ZipEntry(PACKAGE_PATH + ReportDocument.classNames[i] + ".class"));
         StreamUtil.copy(Resource.class.getResourceAsStream(ReportDocument.classNames[i] + ".class"), output);
      }
      for (int i = 0; i < ReportDocument.gifNames.length; i++) {
         output.putNextEntry(new ZipEntry(PACKAGE_PATH + ReportDocument.gifNames[i] + ".gif"));
         StreamUtil.copy(Resource.class.getResourceAsStream(ReportDocument.gifNames[i] + ".gif"), output);
      }
      for (int i = 0; i < ReportDocument.resourceNames.length; i++) {
         output.putNextEntry(new ZipEntry(PACKAGE_PATH + ReportDocument.resourceNames[i]));
         StreamUtil.copy(Resource.class.getResourceAsStream(ReportDocument.resourceNames[i]), output);
      }
      // add manifests
      output.putNextEntry(new ZipEntry(PACKAGE_PATH + "MANIFEST.MF"));
      StreamUtil.copy(Resource.class.getResourceAsStream("MANIFEST.MF"), output);
      output.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
      StreamUtil.copy(Resource.class.getResourceAsStream("MANIFEST.MF"), output);
   }

   /**
    * Canvases by page index.
    */
   private HashMap canvases = new HashMap();

   /**
    * Returns null if no canvas was created for that page.
    */
   public Canvas getCanvas(int pageIndex)
   {
      return (Canvas) canvases.get(new Integer(pageIndex));
   }

   /**
    * A new canvas replaces any earlier one for the same page.
    */
   public Canvas createCanvas(int pageIndex)
   {
      Canvas sheet = new Canvas();
      canvases.put(new Integer(pageIndex), sheet);
      return sheet;
   }

   public ArrayList getPageItems(int pageIndex, boolean create)
   {
      ArrayList items = null;
      // With create false, a page not built yet gives null instead of being rendered; with
      // true, the list is built once and cached for good, even if it is null.
      if (!itemCache.containsKey(new Integer(pageIndex))) {
         if (create) {
            Slide slide = this.getPage(pageIndex);
            items = slide.getFormFields();
            itemCache.put(new Integer(pageIndex), items);
         }
      }
      else {
         items = (ArrayList) itemCache.get(new Integer(pageIndex));
      }
      return items;
   }

   /**
    * Sets quality rendering, anti-aliasing and fractional font metrics; image export applies these
    * before drawing each page.
    */
   protected static void setRenderHints(Graphics2D graphic2D)
   {
      graphic2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      graphic2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      graphic2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
   }

}
