package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

import com.ti.et.livePresenter.gui.screenCapture.ScreenCaptureFrame;
import com.ti.et.livePresenter.gui.screenCapture.exception.DeviceSkinReadException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.File;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.SwingUtilities;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.svg.AbstractJSVGComponent;
import org.apache.batik.swing.svg.SVGDocumentLoaderAdapter;
import org.apache.batik.swing.svg.SVGDocumentLoaderEvent;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGSVGElement;

public final class SVGWrapperImpl extends JSVGCanvas implements ISVGWrapper {

    private static final long serialVersionUID = 1L;
    private static final String NSPIRE_KEYPAD = "36.688,224,210,311";
    private static final String NSPIRE_TOUCH_KEYPAD = "36.688,235,211,331";
    private static final String NSPIRE_COLOR_KEYPAD = "31.5,210,219,354";
    private static final Logger LOG_SVG = Logger.getLogger("SVGWrapperImpl");
    private Image imageSVGKey;
    private GVTBuilder builder;
    private GraphicsNode rootNode;
    private boolean initializeBuilder = false;
    private UserAgentAdapter userAgentAdapter;
    /** Runnable queued on the update manager to highlight a key in the SVG tree */
    private UIUpdate ui = null;
    protected static final String SVG_HIDE_DISPLAY = "hideDisplay";
    protected final String svgNS = "http://www.w3.org/2000/svg";
    /**
     * True once the SVG document has been loaded and parsed.
     */
    private boolean hasLoaded;
    /**
     * True if loading the SVG document was cancelled or failed.
     */
    private boolean isError;
    /**
     * If true, then the SVG wrapper will have visible set to true upon
     * completion of the document loading.
     */
    private boolean initiallyVisible;
    private boolean ctrlFoundDuringParse;
    private boolean shiftFoundDuringParse;
    private SVGDocument thisDocument;
    private byte nodeTypeCode;
    private int keypadType;
    /** single instance of svgLoadEvents. instantiated within the SVGWrapperImpl.setDefaults() */
    private SVGLoadEvents svgLoadEvents = null;
    /**
     * DownloadListener listens for the completion of the GVT rendering. Once the
     * rendering has finished a signal is sent to the ScreenCaptureFrame that
     * finishes the download thread.
     */
    private DownloadListener downloadListener = null;
    /** Key map for all keys on every SVG file */
    private ConcurrentHashMap<String, KeyMetadata> thisKeymap = new ConcurrentHashMap<String, SVGWrapperImpl.KeyMetadata>();
    /** key metadata */
    private KeyMetadata colorOfShift = new KeyMetadata();
    private KeyMetadata colorOfCtrl = new KeyMetadata();
    private KeyMetadata depressedKeyColour = new KeyMetadata();
    private KeyMetadata depressedCtrlColour = new KeyMetadata();
    private KeyMetadata depressedShiftColour = new KeyMetadata();
    private KeyMetadata lastKeyMetadata = new KeyMetadata();

    /**
     * Per-key snapshot of a skin key's fill, stroke and stroke width, plus its key type and the
     * position of its "g" element in the document's list of "g" elements.
     */
    private final class KeyMetadata {

        private String strokeColour;
        private String fillColour;
        private String strokeWidth;
        private int keyType;
        private int nodeIndex;

        /**
         * @NOT-THREADSAFE This is not thread safe
         */
        protected KeyMetadata() {
            // -1 means "no node"; keylocatedAndHighlighted uses it to tell that no key has been
            // highlighted yet.
            this.nodeIndex = -1;
        }

        /**
         * Metadata copy constructor
         * @param metadata {@link KeyMetadata} object that has had data set into its attributes
         */
        public KeyMetadata(final KeyMetadata metadata) {
            fillColour = metadata.fillColour;
            keyType = metadata.keyType;
            nodeIndex = metadata.nodeIndex;
            strokeColour = metadata.strokeColour;
            strokeWidth = metadata.strokeWidth;
        }

        /**
         * Only the strings are cleared; keyType and nodeIndex keep their values.
         */
        public void dispose() {
            strokeColour = null;
            fillColour = null;
            strokeWidth = null;
        }
    }

    /**
     * Create a new <code>SVGWrapperImpl.java</code> instance.
     */
    public SVGWrapperImpl(final boolean initVisiblity) {
        super();

        // This is a global setting and applies to every later parse in the process, including
        // loadSVG(byte[]), which reads it back.
        XMLResourceDescriptor.setXMLParserClassName("org.apache.xerces.parsers.SAXParser");
        this.initiallyVisible = initVisiblity;
        initializeBuilder = false; // currently false by default. We call this method explicitly when we require this
        // to happen
        setDefaults();
    }

    /**
     * Create a new <code>SVGWrapperImpl.java</code> instance. This constructor does not set the defaults and
     * initiallyVisible stays false.
     */
    public SVGWrapperImpl() {

        super();
        initializeBuilder = false;
    }

    /**
     * This attaches new listener instances on every call, so calling it twice registers each kind
     * of listener twice.
     */
    public void setDefaults() {

        svgLoadEvents = new SVGLoadEvents();
        downloadListener = new DownloadListener();

        this.addGVTTreeRendererListener(downloadListener);
        this.addSVGDocumentLoaderListener(svgLoadEvents);
        // The document is loaded as dynamic so that key colours can be changed later through the
        // update manager queue used by highlightKey.
        this.setDocumentState(AbstractJSVGComponent.ALWAYS_DYNAMIC);
        this.setDoubleBuffered(true);
        this.setDisableInteractions(true);
        this.setEnablePanInteractor(false);
        // the depressed key colour
        depressedKeyColour.fillColour = "#808080";
        depressedKeyColour.strokeColour = "#ff0000";
        depressedKeyColour.strokeWidth = "1.6562";
        depressedCtrlColour.fillColour = "#0000ff";
        depressedShiftColour.fillColour = "#0000ff";
        depressedCtrlColour.strokeColour = "#ffffff";
        depressedShiftColour.strokeColour = "#ffffff";
        depressedCtrlColour.strokeWidth = "4.0";
        depressedShiftColour.strokeWidth = "4.0";

        ctrlFoundDuringParse = false;
        shiftFoundDuringParse = false;

        hasLoaded = false;
        isError = false;
        // This is the default size until the document finishes loading. documentLoadingCompleted
        // then reapplies the current bounds.
        setBounds(0, 0, 320, 240);

        // The keymetadata variables have already been instantiated
    }

    /**
     * Determines the key data for the specified key into a particular keymap. It is up to calling code to handle the
     * case when the key data is non-existent (because currently this method will merely write to the log in this case).
     * Key data does not include key strings with the value of 'key' or 'none'
     */
    public String getKeyData(String keyName) {

        String colour = "";
        keyName = keyName.toLowerCase();

        KeyMetadata metadata = thisKeymap.get(keyName);

        if (null == metadata) {

            LOG_SVG.warning("Key " + keyName + "not Found");
        }
        else {

            colour = metadata.fillColour;
        }
        return colour;
    }

    /**
     * Highlights the specified key (and the shift or ctrl key for combo keys) and restores the previously
     * highlighted key.
     *
     * @param keyName name of the key to highlight
     * @return true if the key was found and highlighted
     */
    public boolean keylocatedAndHighlighted(String keyName) {

        StringBuffer tag = new StringBuffer("Highlighted:    ");
        String keyString = keyName.toLowerCase();

        KeyMetadata metadata = thisKeymap.get(keyString);

        if (null == metadata) {

            LOG_SVG.warning("=== " + Thread.currentThread().threadId() + " keyString not found in map: " + keyString);
            return false;

        }

        // nodeIndex was recorded against this same "g" list when the document was parsed. Adding
        // or removing "g" elements after parsing would shift the indices to the wrong keys.
        NodeList nodes = thisDocument.getElementsByTagName("g");
        if (null == nodes) {
            LOG_SVG.warning("=== " + Thread.currentThread().threadId() + " g tags not found in skin");
            return false;
        }

        // If there was a previously depressed key before this one
        if (LOG_SVG.isLoggable(Level.FINE)) {
            LOG_SVG.fine("=== Deactivate the previously depressed key. " + lastKeyMetadata.nodeIndex);
        }
        // When the previous key had keyType 2 or 3, the shift or ctrl key was coloured along with
        // it, so it has to be reset here as well.
        if (-1 != lastKeyMetadata.nodeIndex) {
            // deactivate it
            changeColoursOfKeyAtIndex(nodes, lastKeyMetadata.nodeIndex, lastKeyMetadata.strokeWidth,
                    lastKeyMetadata.fillColour);

            switch (lastKeyMetadata.keyType) {
                // Shift key is down
                case 2:
                    // Set colour for the shift key
                    changeColoursOfKeyAtIndex(nodes, colorOfShift.nodeIndex, colorOfShift.strokeWidth,
                            colorOfShift.fillColour);
                    break;
                // Ctrl key is down
                case 3:
                    // Set colour for the ctrl key
                    changeColoursOfKeyAtIndex(nodes, colorOfCtrl.nodeIndex, colorOfCtrl.strokeWidth,
                            colorOfCtrl.fillColour);
                    break;
                default:
                    break;
            }
        }
        if (LOG_SVG.isLoggable(Level.FINE)) {
            LOG_SVG.fine("=== Change the color of the key that needs to be depressed. NodeIndex: "
                    + metadata.nodeIndex);
        }

        // change the color of the key that needs to be depressed
        changeColoursOfKeyAtIndex(nodes, metadata.nodeIndex, depressedKeyColour.strokeWidth,
                depressedKeyColour.strokeColour);

        // keyType tells a combo key from its id (see extractKeyData): in "KEY-SHIFT-A" the part
        // "a" has keyType 2 and takes this shift branch, in "KEY-CTRL-X" the part "x" keyType 3.
        if (2 == metadata.keyType) { // Shift key

            tag.append("SHIFT ");
            // update the shift variable
            changeColoursOfKeyAtIndex(nodes, colorOfShift.nodeIndex, depressedShiftColour.strokeWidth,
                    depressedShiftColour.strokeColour);

        }
        else if (3 == metadata.keyType) { // CTRL key

            tag.append("CTRL ");
            // update the control variable
            changeColoursOfKeyAtIndex(nodes, colorOfCtrl.nodeIndex, depressedCtrlColour.strokeWidth,
                    depressedCtrlColour.strokeColour);

        }

        // Set the previous key here
        lastKeyMetadata = metadata;

        tag.append(keyString);
        LOG_SVG.fine(tag.toString());
        // need to repaint the graphics to represent the colour change immediately
        thisDocument.getRootElement().forceRedraw();

        return true;

    }

    /**
     * change the colors of the keys
     */
    private boolean changeColoursOfKeyAtIndex(final NodeList nodes, final int index, final String strokeWidth,
                                              final String fillColour) {

        // Get the 'g' node at the specified index
        Node node = nodes.item(index);
        // get the children of that node
        NodeList childNodes = node.getChildNodes();
        if (null == childNodes) {
            LOG_SVG.warning("=== " + Thread.currentThread().threadId() + " childNodes: " + childNodes);
            return false;
        }
        String keyId = ((Element) node).getAttribute("id");
        
        int childLength = childNodes.getLength();
        //search for a path-like node (or the touchpad rect) among the children and their descendants
        for (int i = 0; i < childLength; i++) {
            
            if (changeColoursOfKeyNodeOrChild(childNodes.item(i), strokeWidth, fillColour, keyId)) {
                return true;
            }
           
        }
        LOG_SVG.warning("=== " + Thread.currentThread().threadId()
                + " no child nodes or there was a problem changing the color.");
        return false;
    }

    /**
     * Changes the fill colour and stroke width of the given node if it is a path-like element or the touchpad
     * rect. The ID of the key is used to determine whether the node belongs to the touchpad.
     */
    private boolean changeColoursOfKeyNode(final Node node, final String strokeWidth, final String fillColour,
                                           final String keyId) {

        Node attribute = null;
        Node colour = null;
        NamedNodeMap nodeMap = null;
        // First, get the attributes from the child
        nodeMap = node.getAttributes();
        if (null == nodeMap) {
            LOG_SVG.finest("=== " + Thread.currentThread().threadId() + " no attributes found");
            return false;
        }
        if (isPathLikeElement((Element)node) || isTouchpad((Element)node, keyId)) {
            colour = nodeMap.getNamedItem("fill");

            if (null == colour) {

                LOG_SVG.warning("=== " + Thread.currentThread().threadId() + " stroke attribute not found");
                return false;
            }
            else {
                if (LOG_SVG.isLoggable(Level.FINEST)) {
                    LOG_SVG.finest("=== " + Thread.currentThread().threadId() + " set stroke color: " + fillColour);
                }
                colour.setNodeValue(fillColour);
            }

            attribute = nodeMap.getNamedItem("stroke-width");
            if (null == attribute) {
                LOG_SVG.warning("=== " + Thread.currentThread().threadId() + " stroke-width attribute not found");
                return false;
            }
            else {
                if (LOG_SVG.isLoggable(Level.FINEST)) {
                    LOG_SVG.finest("=== " + Thread.currentThread().threadId() + " set stroke width: " + strokeWidth);
                }
                attribute.setNodeValue(strokeWidth);
            }
        }
        else {
            return false;
        }

        return true;
    }
    
    /**
     * This is a pre-order recursion. The node itself is tried before any of its descendants.
     */
    private boolean changeColoursOfKeyNodeOrChild(final Node node, final String strokeWidth, 
    		final String fillColour, final String keyId) {
    	if(changeColoursOfKeyNode(node, strokeWidth, fillColour, keyId)) {
    		return true;
    	}
    	NodeList childNodes = node.getChildNodes();
    	int childLength = childNodes.getLength();
        for (int j = 0; j < childLength; j++) {
        	if (changeColoursOfKeyNodeOrChild(childNodes.item(j), strokeWidth, fillColour, keyId)) {
        		return true;
        	}
        }
    	return false;
    }

    /**
     * Returns false for null and for any element other than "path" or "circle". A "rect" counts
     * only by way of isTouchpad.
     */
    public static boolean isPathLikeElement(final Element node) {
        boolean pathLike = false;
        if (node != null) {
            String localName = node.getLocalName();
            pathLike = "path".equals(localName)
                    || "circle".equals(localName);
        }
        return pathLike;
    }
    
    /**
     * A "rect" is treated as a key shape only when the key id starts with "KEY-TOUCHPAD". The
     * check is case-sensitive.
     */
    public static boolean isTouchpad(final Element node, final String keyId) {
        boolean isTouchpad = false;
        if (node != null && keyId != null && keyId.startsWith("KEY-TOUCHPAD")) {
            String localName = node.getLocalName();
            isTouchpad = "rect".equals(localName);
        }
        return isTouchpad;
    }

    /**
     * Find the node where the id matches with 'keyString' and highlight the key represented by that node.
     */
    @Override
    public void highlightKey(final String keyString) {
        if (LOG_SVG.isLoggable(Level.FINEST)) {
            LOG_SVG.finest("=== " + Thread.currentThread().threadId() + " SVGWrapperImpl.highlightKey: keyString = "
                    + keyString);
        }
        // Keys named "key" or "none" (in any case) are skipped, because extractKeyData never
        // stores them.
        if (hasLoaded && isValidKey(keyString)) {

            // get the update manager from the JSVGCanvas
            UpdateManager um = getUpdateManager();
            
            if (um == null) {
                LOG_SVG.finest("=== " + Thread.currentThread().threadId() + " um: " + um);
                return;
            }
            // A single UIUpdate is reused for all requests. If several requests are queued before
            // they run, each run highlights whichever key was set last.
            if (ui == null) {
                ui = new UIUpdate(um);
            }
            ui.setKeyToHighlight(keyString);

            /**
             * @NOT-THREADSAFE If this needs to be threadsafe, then you need to grab a synchronization object that will
             * acquire a lock on the SVG dom keymap and other data structures thus making it slower. Most likely the
             * thread will be executed from the event dispatching thread (that is from an action listener attached to a
             * button) so no worries. However, for complex calculator frames, another thread may be used to set the SVG
             * elements and graphics thereof so you need to ignore tht one as well... Threadsafe synchronization will
             * make it slower... Look for synchronization objects in the caller of this method and those that
             * call that objects and so on.
             */
            um.getUpdateRunnableQueue().invokeLater(ui);
        }
        else {

            LOG_SVG.finest("=== " + Thread.currentThread().threadId() + " hasLoaded  = " + hasLoaded);
            LOG_SVG.finest("=== " + Thread.currentThread().threadId() + " isValidKey = " + isValidKey(keyString));
        }
    }

    protected void initObjects() {

        userAgentAdapter = new UserAgentAdapter();
        bridgeContext = new BridgeContext(userAgentAdapter);
        builder = new GVTBuilder();

    }

    protected void resetObjects() {

        userAgentAdapter = null;
        bridgeContext = null;
        builder = null;
    }

    /**
     * The objects are rebuilt from scratch so the GVT tree matches thisDocument as it is now. This
     * must run after loading has finished, because thisDocument has to be set first.
     */
    public void initObjectsForBufferedImage() {

        resetObjects();
        initObjects();
        rootNode = builder.build(bridgeContext, thisDocument);
        // Every key image is painted onto this fixed 1000 x 1000 canvas. Any part of a key that
        // lies outside it is cut off.
        imageSVGKey = new BufferedImage(1000, 1000, BufferedImage.TYPE_4BYTE_ABGR);
    }

    /**
     * Requires initObjectsForBufferedImage() to have run, either directly or through
     * setInitializeBuilder(true) before loading. Otherwise builder is null. Unknown keys return
     * null instead of throwing.
     */
    public Image getKeyBufferedImage(String keyCode) throws DeviceSkinReadException {

        Rectangle bounds = null;

        if (null == thisDocument) {
            LOG_SVG.severe("getKeyBufferedImage : SVG Document not loaded");
            throw new DeviceSkinReadException("Skin file not available");
        }

        NodeList nodeList = thisDocument.getElementsByTagName("g");
        if (null == nodeList) {
            LOG_SVG.severe("There is no node containing g as tag name!!!");
            throw new DeviceSkinReadException("Skin file missing <g></g>");
        }

        String keyOfType = keyCode.toLowerCase();

        KeyMetadata metadata = thisKeymap.get(keyOfType);
        if (null == metadata) {
            LOG_SVG.warning("There is no node containing the keypress value: " + keyOfType);
            return null;
        }

        Node nodeAtIndex = (nodeList.item(metadata.nodeIndex));
        NamedNodeMap map = nodeAtIndex.getAttributes();
        Node attribAtIndex = map.getNamedItem("id");
        if (null == attribAtIndex) {
            LOG_SVG.warning("ID Attribute not found for this key Node");
            return null;
        }
        String keyIdOfType = attribAtIndex.getNodeValue();
        Element element = thisDocument.getElementById(keyIdOfType);

        if (null == element) {
            LOG_SVG.warning("ID Attribute not found for this key Node");
            return null;
        }

        GraphicsNode nodeCurrent = builder.build(bridgeContext, element);
        if (rootNode == nodeCurrent) {
            LOG_SVG.severe("Some kind of error");
            throw new DeviceSkinReadException("Unknown error");
        }
        try {
            Rectangle2D rect = nodeCurrent.getBounds();
            // enlarge the node bounds slightly so the key outline is not cut off
            bounds = new Rectangle((int) rect.getX() - 1, (int) rect.getY() - 1, (int) rect.getWidth() + 3,
                    (int) rect.getHeight() + 3);

            Graphics2D g2 = (Graphics2D) imageSVGKey.getGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // setting the fill Color first to white and then filling the whole image
            // Note: Not just the rect where the node is there
            g2.setColor(Color.white);
            g2.fillRect(0, 0, 1000, 1000);

            nodeCurrent.paint(g2);
            g2.dispose();

        }
        catch (Exception e) {
            LOG_SVG.warning("Exception occured while painting SVG's Node: " + e.getMessage());
        }
        return createImage(new FilteredImageSource(imageSVGKey.getSource(), new CropImageFilter(bounds.x, bounds.y,
                bounds.width, bounds.height)));
    }

    /**
     * load the specified device SVG from file
     */
    @Override
    public boolean loadSVG(String fileName) throws DeviceSkinReadException {
        if (LOG_SVG.isLoggable(Level.FINE)) {
            LOG_SVG.fine("=== " + Thread.currentThread().threadId() + " SVGWrapperImpl.loadSVG() fileName: "
                    + fileName);
        }

        if ((null == fileName) || (fileName.isEmpty())) {
            LOG_SVG.severe("Local SVG file name is null (or empty)");
            throw new DeviceSkinReadException("Invalid skin file name");
        }
        File file = new File(fileName);
        if (!file.exists()) {
            LOG_SVG.severe("Local SVG file does not exist at path specified: '" + fileName + "'");
            throw new DeviceSkinReadException("Invalid skin file path");
        }
        if (!file.canRead()) {
            LOG_SVG.severe("Local SVG file cannot be read: " + fileName);
            throw new DeviceSkinReadException("Error reading skin file");
        }

        // The document is loaded asynchronously; the SVGLoadEvents listener handles the result,
        // and this call waits for it, dispatching events meanwhile as the loader's reach the
        // event queue, so that isError tells of this load alone.
        isError = false;
        final SecondaryLoop loading = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        SVGDocumentLoaderAdapter loaded = new SVGDocumentLoaderAdapter() {
            public void documentLoadingCompleted(final SVGDocumentLoaderEvent e) { loading.exit(); }
            public void documentLoadingCancelled(final SVGDocumentLoaderEvent e) { loading.exit(); }
            public void documentLoadingFailed(final SVGDocumentLoaderEvent e) { loading.exit(); }
        };
        addSVGDocumentLoaderListener(loaded);
        setURI(new File(fileName).toURI().toString());
        loading.enter();
        removeSVGDocumentLoaderListener(loaded);

        if (isError)
            throw new DeviceSkinReadException("Unknown error");
        return true;
    }

    /*
     * Loading from a byte-array source may fail if the document refers to external SVG items, since the document
     * URI given to the factory does not point to a real location.
     */
    @Override
	public boolean loadSVG(byte[] buffer) {
        if (null == buffer)
        {
            LOG_SVG.warning("Byte Array Null can cause Null pointer exception");
            return false;
        }
        
        String svgdata = new String(buffer);
        StringReader reader = new StringReader(svgdata);
        
        try
        {
            String xmlParser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory saxFactory = new SAXSVGDocumentFactory(xmlParser);
            // This URI serves only as the document's base for resolving references.
            final SVGDocument document = saxFactory.createSVGDocument("file:///D:/work/skin-test.svg", reader);
            // No document loader runs for a document set directly, so parse it here, in the same
            // event queue task as setSVGDocument: as for a file, the canvas's tree build waits for it.
            Runnable install = () -> {
                setSVGDocument(document);
                svgLoadEvents.documentLoadingCompleted(null);
            };
            if (SwingUtilities.isEventDispatchThread()) install.run(); else SwingUtilities.invokeAndWait(install);
            
            if (isError)
            { 	return false;
            }
        }
        catch (Exception ex)
        {
            LOG_SVG.severe(ex.getMessage());
            return false;
        }
        finally{
        	reader.close();
        }
        return true;
    }

    public boolean hasLoaded() {
        return hasLoaded;
    }

    /* ************************************************************************************************************/
    // S V G W R A P P E R I M P L : P A R S I N G T H E S V G /
    // ************************************************************************************************************/

    public boolean beginParse() {
        // get the GElement Map/List

        NodeList nodes = thisDocument.getElementsByTagName("g");
        Node node = null;

        NamedNodeMap attribs = null;
        // Start from the end
        for (int i = nodes.getLength() - 1; i >= 0; i--) {
            
            Node g = nodes.item(i);
            if (null == g) {
                return false;
            }
            extractKeyData(g, attribs, node, i);
        }
        return true;

    }

    private boolean isValidKey(final String keyString) {

        // This comparison is case-insensitive and matches the names that extractKeyData leaves
        // out.
        return !(keyString.equalsIgnoreCase("key") || keyString.equalsIgnoreCase("none"));
    }

    private boolean extractNKeyData(final Node g, final NamedNodeMap attributes, final Node node) {

        // TODO this is yet to be implemented

        return true;
    }

    /**
     * The key's colours come from the first path or circle found depth-first under the "g"
     * element.
     */
    private boolean getMetadataOfThisKey(final Node g, final KeyMetadata metadata) {

        boolean returnVal = true;
        if (null == g.getChildNodes()) {
            returnVal = false;
        }
        else {
            returnVal = getMetadataOfThisKeyinChildren(g, metadata, ((Element) g).getAttribute("id"));
        }
        return returnVal;
    }

    /**
     * Reads the fill colour, stroke colour and stroke width of a path-like node into the metadata.
     *
     * @param g Node to read
     * @param metadata The key metadata to fill in
     * @param keyId ID of the key the node belongs to
     * @return true if the metadata was read from this node
     */
    private boolean getMetadataOfThisKeyinNode(final Node g, final KeyMetadata metadata, final String keyId) {
        NamedNodeMap attributes = null;
        Node fillColour = null;
        Node strokeColour = null;
        Node strokeWidth = null;

        attributes = g.getAttributes();
        if (null == attributes) {
            return false;
        }
        
        // A touchpad rect is never read here. That means a touchpad key keeps the metadata of a
        // path or circle, or no colours at all.
        if (isPathLikeElement((Element)g) && !isTouchpad((Element)g, keyId)) {
            fillColour = attributes.getNamedItem("fill");
            if (null == fillColour) {
                return false;
            }
            metadata.fillColour = fillColour.getNodeValue();
            strokeColour = attributes.getNamedItem("stroke");
            if (null == strokeColour) {
                return false;
            }
            metadata.strokeColour = strokeColour.getNodeValue();
            strokeWidth = attributes.getNamedItem("stroke-width");
            // default stroke width when the attribute is missing
            if (null == strokeWidth) {
                // When there is no stroke-width, "0.5" is stored, so that restoring the key writes
                // an explicit width back.
                metadata.strokeWidth = "0.5";
            }
            else {
                metadata.strokeWidth = strokeWidth.getNodeValue();
            }
            return true;

        }
        return false;
    }

    private boolean getMetadataOfThisKeyinChildren(final Node parent, final KeyMetadata metadata, final String keyId) {
        Node child = null;
        NodeList childNodes = parent.getChildNodes();
        int children = childNodes.getLength();
        for (int j = 0; j < children; j++) {
            child = childNodes.item(j);
            if (getMetadataOfThisKeyinNode(child, metadata, keyId)) {
                return true;
            }
            if (getMetadataOfThisKeyinChildren(child, metadata, keyId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true but stores nothing for "g" elements without an id. Ids not starting with "KEY"
     * only lead to hiding, and only when the id does not start with "Keyboard".
     */
    private boolean extractKeyData(final Node g, NamedNodeMap attributes, final Node node, final int index) {
        if (null == g) {
            return false;
        }

        attributes = g.getAttributes();
        Node keyName = attributes.getNamedItem("id");
        if (null == keyName) {
            return true;
        }
        String keyNameStr = keyName.getNodeValue();
        if (null == keyNameStr) {
            return false;
        }
        
        LOG_SVG.fine("Found:" + keyNameStr);
        if (!keyNameStr.startsWith("KEY")) {
            // Do nothing cause it is not our key 
        	if (!keyNameStr.startsWith("Keyboard")) {
                // Hide any part of the skin that may hang around. This is not done for Keyboard skins
                hideNonKeypadElements(g);
	        }
            return extractNKeyData(g, attributes, keyName);
        }

        KeyMetadata metadata = new KeyMetadata();
        // Only the first CTRL or SHIFT group met in the backward walk becomes the shared ctrl or
        // shift entry. That is the one last in document order. Later groups with the same prefix
        // are parsed as ordinary keys.
        if (!ctrlFoundDuringParse && keyNameStr.startsWith("KEY-CTRL")) {

            this.getMetadataOfThisKey(g, colorOfCtrl);
            colorOfCtrl.keyType = 3;
            colorOfCtrl.nodeIndex = index;
            ctrlFoundDuringParse = true; // Make sure the conditional expression is not hit again
            metadata = colorOfCtrl;

        }
        else if (!shiftFoundDuringParse && keyNameStr.startsWith("KEY-SHIFT")) {

            getMetadataOfThisKey(g, colorOfShift);
            colorOfShift.keyType = 2;
            colorOfShift.nodeIndex = index;
            metadata = colorOfShift;
            shiftFoundDuringParse = true; // Make sure the conditional expression is not hit again
            
        }
        else {
            getMetadataOfThisKey(g, metadata);
        }

        // Used for combo keys that need to be entered to actually act like key combos e.g. CTRL-4
        String[] array = keyNameStr.split("-");
        int length = array.length;

        for (int i = 0; i < length; i++) {
            keyNameStr = array[i].toLowerCase();
            /**
             * this is because, the skin file contains several key tags with id's such as key-key-esc-key- or
             * key-key-caps-key-
             */
            // The SHIFT or CTRL part of a combo id such as KEY-SHIFT-A names the modifier key,
            // which has a group of its own, so it is not stored for this group.
            if (0 != keyNameStr.compareTo("key") && 0 != keyNameStr.compareTo("none")
                    && !(1 == i && length > 2 && ("shift".equals(keyNameStr) || "ctrl".equals(keyNameStr)))) {

                // This overwrites the keyType of the shared colorOfCtrl or colorOfShift object
                // with the segment position, or, for the part after SHIFT or CTRL, with 2 or 3.
                // The copy below keeps the value for this part only.
                metadata.keyType = 2 != i ? i
                        : "shift".equalsIgnoreCase(array[1]) ? 2 : "ctrl".equalsIgnoreCase(array[1]) ? 3 : 1;
                metadata.nodeIndex = index;
                thisKeymap.put(keyNameStr, new KeyMetadata(metadata));
            }
        }
        return true;
    }

    /**
     * Hide display - TI logo, CAS logo 'OUTSIDE_CASE' - 'MIDDLE_x5F' - 'BLACK_x5F_LINE' - 'DISPLAY' d has id DISPLAY
     */
    private void hideNonKeypadElements(Node n) {
        if (n instanceof Element && n.hasAttributes()) {
            Element el = (Element) n;
            String id = el.getAttribute("id");

            if ("g".equals(el.getLocalName())) {
                if (id.startsWith("DISPLAY") || id.startsWith("TI_Logo") || id.startsWith("TI-NSPIRE_x5F_CAS_x5F_LOGO")) {
                    el.setAttribute("visibility", "hidden");
                }

            }
            else if ("path".equals(el.getLocalName()) || "polygon".equals(el.getLocalName()) || "rect".equals(el.getLocalName()) || "line".equals(el.getLocalName())) {
                if (id.startsWith("OUTSIDE_CASE") || id.startsWith("MIDDLE_x5F") || id.startsWith("DISPLAY") || id.startsWith("BLACK_x5F_LINE")) {
                    el.setAttribute("visibility", "hidden");
                }
            }
        }

        if (n.hasChildNodes()) {
            NodeList children = n.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {

                hideNonKeypadElements(children.item(i));
            }
        }

    }

    /*
     * SVGWrapperImpl private Implementation of various actions and methods.
     */

    /**
     * Gets the <code>Element</code> with the specified attribute (ID) value.
     * <p>
     * Gets the <code>Element</code> with the specified id, by calling the getElementById(String) method of this
     * <code>SVGWrapperImpl</code>'s SVGDocument
     * @param id a Unique ID String
     * @return The matching Element or null if no Element has such an ID or if this SVGDocument contains no Element.
     */
	public Element getNodeFromID(final String id) {
        Element result = null;

        if (null != thisDocument) {
            result = thisDocument.getElementById(id);
        }
        return result;
    }

    /**
     * add a node to this class's document.
     * <p>
     * This method will attach the specified Node instance to this SVGWrapperImpl's document and return true, if the
     * SVGWrapperImpl's document is instantiated. Else, return false.
     */
	public boolean addNode(final Node node) {
        boolean result = false;

        // check if the document is instantiated and add the specified node to the document
        if (null != thisDocument) {
            thisDocument.appendChild(node);
            result = true;
        }
        return result;
    }

    public boolean isInitializeBuilder() {
        return initializeBuilder;
    }

    public void setInitializeBuilder(boolean initializeBuilder) {
        this.initializeBuilder = initializeBuilder;
    }

    /**
     * The Batik fields are released while the canvas still holds them, and super.dispose() runs
     * last. The instance cannot be used afterwards.
     */
    @Override
    public void dispose() {

        try {

            flush();
        }
        catch (Exception e) {

            LOG_SVG.log(Level.SEVERE, e.getMessage());
        }
        if (null != imageSVGKey) {

            imageSVGKey.flush();
        }

        // remove all children of the root element from the document, starting from the last one
        if (null != thisDocument) {
            SVGSVGElement rootElement = thisDocument.getRootElement();
            NodeList children = rootElement.getChildNodes();
            // Children are removed from the last one backwards, because the NodeList is live and
            // shrinks as it goes.
            for (int i = children.getLength() - 1; i >= 0; i--) {
                Node child = children.item(i);

                if (null != child) {
                    rootElement.removeChild(children.item(i));
                }
            }
        }
        if (null != svgLoadEvents) {

            removeSVGDocumentLoaderListener(svgLoadEvents);
        }

        if (null != thisKeymap) {
            KeyMetadata data = null;
            for (Enumeration<String> keys = thisKeymap.keys(); keys.hasMoreElements();) {

                String elem = keys.nextElement();
                data = thisKeymap.get(elem);
                data.dispose();
            }
            thisKeymap.clear();
        }

        if (null != colorOfShift)
            colorOfShift.dispose();
        if (null != colorOfCtrl)
            colorOfCtrl.dispose();
        if (null != depressedCtrlColour)
            depressedCtrlColour.dispose();
        if (null != depressedKeyColour)
            depressedKeyColour.dispose();
        if (null != depressedShiftColour)
            depressedShiftColour.dispose();
        if (null != lastKeyMetadata)
            lastKeyMetadata.dispose();

        ActionMap map = getActionMap();
        if (null != map) {
            map.clear();
        }
        if (null != bridgeContext) {

            try {
                bridgeContext.dispose();
            }
            catch (Exception e) {
                LOG_SVG.log(Level.SEVERE, e.getMessage());
            }
        }

        // Clear every list held by the canvas.
        if (null != gvtTreeBuilderListeners) {
            gvtTreeBuilderListeners.clear();
        }
        if (null != gvtTreeRendererListeners) {
            gvtTreeRendererListeners.clear();
        }
        if (null != image) {
            image.flush();
        }
        if (null != interactors) {
            interactors.clear();
        }
        if (null != jgvtListeners) {
            jgvtListeners.clear();
        }
        if (null != linkActivationListeners) {
            linkActivationListeners.clear();
        }
        if (null != loader) {
            loader.dispose();
        }
        if (null != overlays) {
            overlays.clear();
        }
        if (null != renderer) {
            renderer.dispose();
        }
        if (null != svgDocumentLoaderListeners) {
            svgDocumentLoaderListeners.clear();
        }
        if (null != svgLoadEventDispatcherListeners) {
            svgLoadEventDispatcherListeners.clear();
        }
        if (null != toolTipDocs) {
            toolTipDocs.clear();
        }
        if (null != toolTipMap) {
            toolTipMap.clear();
        }
        if (null != updateManagerListeners) {
            updateManagerListeners.clear();
        }

        // Setting this to null since the svg file is no longer in use by this instance
        // and the elements of this svg have been removed from it
        bridgeContext = null;
        builder = null;
        // Set variables to null control
        colorOfCtrl = null;
        colorOfShift = null;
        depressedCtrlColour = null;
        depressedKeyColour = null;
        depressedShiftColour = null;
        documentLoader = null;
        downloadListener = null;
        eventDispatcher = null;
        gvtRoot = null;
        gvtTreeBuilder = null;
        gvtTreeRendererListeners = null;
        gvtTreeBuilderListeners = null;
        gvtTreeRenderer = null;
        image = null;
        imageSVGKey = null;
        imageZoomInteractor = null;
        initialTransform = null;
        interactor = null;
        interactors = null;
        jgvtListeners = null;
        jsvgComponentListener = null;
        lastKeyMetadata = null;
        lastTarget = null;
        lastToolTipEventTarget = null;
        linkActivationListeners = null;
        listener = null;
        loader = null;
        locationListener = null;
        nextDocumentLoader = null;
        nextGVTTreeBuilder = null;
        nextUpdateManager = null;
        overlays = null;
        paintingTransform = null;
        panInteractor = null;
        pcs = null;
        prevComponentSize = null;
        progressivePaintThread = null;
        renderer = null;
        rendererFactory = null;
        renderingTransform = null;
        resetTransformInteractor = null;
        rootNode = null;
        rotateInteractor = null;
        svgDocument = null;
        svgDocumentLoaderListeners = null;
        svgLoadEventDispatcher = null;
        svgLoadEventDispatcherListeners = null;
        svgLoadEvents = null;
        svgUserAgent = null;
        textSelectionManager = null;
        thisDocument = null;
        thisKeymap = null;
        toolTipDocs = null;
        toolTipListener = null;
        toolTipMap = null;
        ui = null;
        updateManager = null;
        updateOverlay = null;
        userAgent = null;
        userAgentAdapter = null;
        viewingTransform = null;
        zoomInteractor = null;
        super.dispose();
    }

    /**
     * The view box is chosen from nodeTypeCode and keypadType. Both have to be set before the
     * document finishes loading, because this runs from documentLoadingCompleted. An unlisted code
     * leaves the document's view box unchanged.
     */
    public void setViewBox() {
        String keypadViewBox = null;
        Element retangleElement = null;

        switch (nodeTypeCode) {
            case 14:
            case 30: {
                // With keypadType values other than 1 or 4, the view box stays the same, but the
                // cover rect is still added.
                switch (keypadType) {
                    case 1:
                        keypadViewBox = NSPIRE_KEYPAD;
                        break;
                    case 4:
                        keypadViewBox = NSPIRE_TOUCH_KEYPAD;
                        break;
                }
                retangleElement = getHiddenRect(35, 0, 214, 235);
                break;
            }
            case 15:
            case 28:
            case 29:
            case 31:
            case 46:
                keypadViewBox = NSPIRE_COLOR_KEYPAD;
                retangleElement = getHiddenRect(29, 0, 224, 212.4);
                break;
        }
        if (null != retangleElement) {
            LOG_SVG.finer("Setting hiddenRect");
            thisDocument.getDocumentElement().appendChild(retangleElement);
            // This assumes an element with id "hideDisplay" exists, which the rect just appended
            // supplies.
            Element hideElement = thisDocument.getElementById(SVG_HIDE_DISPLAY);
            hideElement.setAttribute("visibility", "visible");
        }
        if (null != keypadViewBox) {
            // The viewBox value follows the SVG order "min-x,min-y,width,height".
            thisDocument.getDocumentElement().setAttribute("viewBox", keypadViewBox);
        }
    }

    public Element getHiddenRect(double x, double y, double width, double height) {
        Element retangleElement = thisDocument.createElementNS(svgNS, "rect");
        retangleElement.setAttribute("id", SVG_HIDE_DISPLAY);
        retangleElement.setAttributeNS(null, "x", String.valueOf(x));
        retangleElement.setAttributeNS(null, "y", String.valueOf(y));
        retangleElement.setAttributeNS(null, "width", String.valueOf(width));
        retangleElement.setAttributeNS(null, "height", String.valueOf(height));
        Color background = getBackground();
        // For example, a background of (240, 240, 240) gives "#f0f0f0". A null background leaves
        // just "#".
        String fillString = "#";
        if (null != background) {
            fillString += String.format("%02x", background.getRed());
            fillString += String.format("%02x", background.getGreen());
            fillString += String.format("%02x", background.getBlue());
        }
        retangleElement.setAttributeNS(null, "fill", fillString);
        return retangleElement;
    }

    @Override
    public void flush() {
        // super.flush() runs only when a renderer exists, so dispose() can be called before
        // anything has been rendered.
        if (renderer != null) {
            super.flush();
        }
        
    }

    public void setNodeTypeCode(byte nodeTypeCode) {
        this.nodeTypeCode = nodeTypeCode;
    }

    public void setKeypadType(int keypadType) {
        this.keypadType = keypadType;
    }

    private class UIUpdate implements Runnable {

        private String keyToHighlight;
        private UpdateManager um = null;

        /**
         * @param um the update manager owning this update
         */
        public UIUpdate(final UpdateManager um) {
            this.um = um;
        }

        /**
         * @param keyString the string that represents the key to be highlighted.
         */
        public UIUpdate(final String keyString) {
            this.keyToHighlight = keyString;

            String message = "Key highlight:" + keyString;

            if (LOG_SVG.isLoggable(Level.FINE)) {
                LOG_SVG.fine(message);
            }

        }

        public void setKeyToHighlight(String keyToHighlight) {
            this.keyToHighlight = keyToHighlight;
        }

        @Override
        public void run() {
            // This runs on the update manager's thread, which is where DOM changes to a dynamic
            // document are applied.
            keylocatedAndHighlighted(keyToHighlight);
        }

    }

    /**
     * SVGLoadEvents class that parses the calculator image loaded into the
     * canvas after the document has completed loading.
     */
    private class SVGLoadEvents extends SVGDocumentLoaderAdapter {

        /**
         * Hide this wrapper while the document is loading.
         */
		public void documentLoadingStarted(final SVGDocumentLoaderEvent e) {

            LOG_SVG.finest(Thread.currentThread().threadId() + " documentLoadingStarted");

            // The wrapper stays hidden until loading completes. It is shown again only if
            // initiallyVisible was set.
            setVisible(false);
            hasLoaded = false;
        }

        /**
         * Sets up the view box and parses the keys of the loaded document.
         */
		public void documentLoadingCompleted(final SVGDocumentLoaderEvent e) {

            LOG_SVG.finest(Thread.currentThread().threadId() + " documentLoadingCompleted");
            setBounds(SVGWrapperImpl.this.getBounds());

            if (initiallyVisible) {
                setVisible(true);
            }
            // This must be set before setViewBox() and beginParse(), because both read
            // thisDocument.
            thisDocument = SVGWrapperImpl.this.getSVGDocument();

            setViewBox();

            if (!beginParse()) {
                // On a parse failure hasLoaded stays false, so highlightKey ignores every request.
                return;
            }
            hasLoaded = true;
            isError = false;

            /**
             * @post-condition The document is parsed and the key data extracted from it. If requested, the objects
             *                 needed to create key images are initialized.
             */
            if (SVGWrapperImpl.this.isInitializeBuilder()) {
                SVGWrapperImpl.this.initObjectsForBufferedImage();
            }

        }

        /**
         * Loading the document was cancelled.
         */
		public void documentLoadingCancelled(final SVGDocumentLoaderEvent e) {

            LOG_SVG.finest(Thread.currentThread().threadId() + " documentLoadingCancelled");

            hasLoaded = false;
            isError = true;
        }

        /**
         * Loading the document failed.
         */
		public void documentLoadingFailed(final SVGDocumentLoaderEvent e) {

            LOG_SVG.finest(Thread.currentThread().threadId() + " documentLoadingFailed");

            hasLoaded = false;
            isError = true;

        }

    }

    /**
     * DownloadListener listens for the completion of the GVT rendering. Once the rendering has finished a signal is
     * sent to the ScreenCaptureFrame that finishes the download thread.
     *
     */
    final class DownloadListener extends AbstractJSVGComponent.SVGListener {

        DownloadListener() {
            super();
        }

		public void gvtRenderingCompleted(final GVTTreeRendererEvent e) {
            LOG_SVG.fine("=== " + Thread.currentThread().threadId() + " DownloadListener.gvtRenderingCompleted()");
            // This runs after every finished render, not only the first one.
            ScreenCaptureFrame.finishDownloadThread();
        }
    }
}
