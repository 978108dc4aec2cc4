/*
 * Renders report key images as IMG tags, optionally preceded by a size selector form. The image
 * list comes either from the interpretation's figure field, when the singleInterpretation property
 * is true, or from the newline-separated "pics" and "picSizes" session variables. The size is
 * taken from the cSize request parameter, else from the thumbnail size in the user profile when
 * useThumbnailSize is set, else from the defaultSize property. Each image URL gets the size, the
 * separator "r", a running count per base URL and ".jpg". Non-print pages put the URL in a "pitty"
 * attribute and register loadImages as a load event.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.ConditionalAreaGroup;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ReportImagesMacro extends LabelMacro
{
    /**
     * Sizes offered in the selector. The empty string stands for the original size and is shown as
     * "Original"; "None" shows the selector but no images.
     */
    private static final List<String> IMGOPTS = Collections.unmodifiableList( Arrays.asList( "None", "", "128x128",
        "256x256", "512x512" ) );

    /**
     * Creates a new instance of ReportImagesMacro
     *
     */
    public ReportImagesMacro( LayoutPart part )
    {
        super( part );
    }

    public void init() throws IMException
    {
        // Nothing to do.
    }

    public String getHtml( String prefix, OperatingMode mode, LayoutDataSource dataSrc, String styleName )
    {
        // In viewer editing mode nothing is inserted.
        if ( VIEWEREDITING.equalsStrict(mode) ) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        // The size selector is on by default, and the session lists are the image source by
        // default; the default size "Original" is turned into an empty size further down.
        boolean allowSizeChange = "true".equals( getProperty( "allowSizeChange", "true" ) );
        boolean singleInterpretation = "true".equals( getProperty( "singleInterpretation", "false" ) );
        String defaultSize = getProperty( "defaultSize", "Original" );
        // -1 means no thumbnail size. When useThumbnailSize is true, it becomes 64, or the profile
        // value if that is set and not "-1". A profile value that is not a number throws in
        // parseInt; the throw is caught and logged, and 64 is kept.
        int thumbSize = -1;
        if ( "true".equals( getProperty( "useThumbnailSize", "false" ) ) ) {
            thumbSize = 64; // default, if stored value cannot be retrieved
            try {
                String thumbSizeS = ConditionalAreaGroup.getProfileValue( dataSrc.getSession(), "Modality\\Default",
                    "ThumbSize" );
                if ( ( thumbSizeS != null ) && ( thumbSizeS.length() > 0 ) && !"-1".equals( thumbSizeS ) ) {
                    thumbSize = Integer.parseInt( thumbSizeS );
                }
            } catch ( Throwable e ) {
                Helper.ERRORLOG("Could not query Thumbsize for user "+dataSrc.getSession().regID+" failed: "+Helper.throwable2String(e));
            }
        }
        // Holds one entry per image that has a usable clip or size line; an image without one is
        // not output.
        List<KeyImg> keyImages = new Vector<KeyImg>();
        if ( singleInterpretation ) {
            String figure = dataSrc.getValue( new FieldPointer( "interpretation", "figure" ) );
            // Without a figure value, nothing is rendered, not even the selector.
            if ( figure == null ) {
                return "";
            }
            ValTokenizer tokenizer = new ValTokenizer( figure, '\n' );
            while ( tokenizer.hasMoreTokens() ) {
                String oneLine = tokenizer.nextToken();
                if ( oneLine.startsWith( "ID" ) ) {
                    // For a line such as "ID 42", the first three characters are dropped and the
                    // rest trimmed, giving "/cases/frame.jsp?f=42".
                    String img = "/cases/frame.jsp?f=" + oneLine.substring( 3 ).trim();
                    int clipX1 = -1;
                    int clipX2 = -1;

                    // Skips ahead to the next line starting with "clip"; any lines passed on the
                    // way, including other ID lines, are consumed. When no clip line follows, the
                    // image is dropped.
                    while ( !oneLine.startsWith( "clip" ) && tokenizer.hasMoreTokens() ) {
                        oneLine = tokenizer.nextToken();
                    }

                    if ( oneLine.startsWith( "clip" ) ) {
                        StringTokenizer tok = new StringTokenizer( oneLine );
                        // The first five whitespace tokens are skipped, and the sixth and seventh
                        // are read: for "clip a b c d 10 20", the values are 10 and 20.
                        tok.nextToken();
                        tok.nextToken();
                        tok.nextToken();
                        tok.nextToken();
                        tok.nextToken();
                        clipX1 = Integer.parseInt( tok.nextToken() );
                        clipX2 = Integer.parseInt( tok.nextToken() );
                        keyImages.add( new KeyImg( img, clipX1, clipX2 ) );
                    }
                }
            }
        } else {
            String propPics = dataSrc.getSession().sessionVariables.getProperty( "pics" );
            String propPicSizes = dataSrc.getSession().sessionVariables.getProperty( "picSizes" );

            if ( ( propPics == null ) || ( propPics.trim().length() == 0 ) ) {
                return "";
            }

            ValTokenizer tokenizer = new ValTokenizer( propPics.trim(), '\n' );
            // Picture lines and size lines are paired by position. Each picture consumes one size
            // line, so a skipped picture does not shift the pairing for the pictures after it.
            ValTokenizer picSizeTokenizer = new ValTokenizer( propPicSizes == null ? "" : propPicSizes.trim(), '\n' );
            while ( tokenizer.hasMoreTokens() ) {
                String oneLine = tokenizer.nextToken();
                int clipX1 = -1, clipX2 = -1;
                try {
                    if ( picSizeTokenizer.hasMoreTokens() ) {
                        StringTokenizer tok = new StringTokenizer( picSizeTokenizer.nextToken() );
                        // A size line needs at least five tokens, and the fourth and fifth are
                        // read: for "a b c 100 200", the values are 100 and 200. A picture with a
                        // short, missing or non-numeric size line is left out.
                        if ( tok.countTokens() >= 5 ) {
                            tok.nextToken();
                            tok.nextToken();
                            tok.nextToken();
                            clipX1 = Integer.parseInt( tok.nextToken() );
                            clipX2 = Integer.parseInt( tok.nextToken() );
                            keyImages.add( new KeyImg( oneLine, clipX1, clipX2 ) );
                        }
                    }
                } catch ( Throwable t ) {
                    Helper.ERRORLOG( "Image " + oneLine + " left out, bad size line: " + t );
                }
            }
        }

        // Don't generate the size selector in editmode
        boolean editable = "true".equals( dataSrc.getSession().sessionVariables.getProperty( "bEdit" ) );

        boolean printFriendly = "true".equals( dataSrc.getSession().request.getParameter("cPrintFriendly") );

        // The request value is escaped because it is written into option values, option text and
        // image URLs.
        String param = escapeAttribute( dataSrc.getSession().request.getParameter("cSize") );
        if ( param == null ) {
            // With no cSize parameter, the thumbnail size gives, for example, "64x64"; otherwise
            // defaultSize is used, with "Original" mapped to the empty original-size option.
            if ( thumbSize > -1 ) {
                param = thumbSize + "x" + thumbSize;
            } else {
                param = defaultSize;
                if ( "Original".equals( param ) ) {
                    param = "";
                }
            }
        }
        String sep = "r";
        String suffix = ".jpg";
        // Counts how many times each base URL has appeared, so repeats of one image get r1, r2 and
        // so on.
        Properties imageCounts = new Properties();

        // The selector appears only when the page is neither print-friendly nor in edit mode, and
        // size changes are allowed.
        if ( !( printFriendly || editable ) && allowSizeChange ) {
            builder.append( prefix + "<FORM>\n" );
            String prefix2 = indent( prefix );
            builder.append( prefix2 + "<SELECT NAME=\"imgsize\" onChange=\"changeSize(this);\">\n" );
            String prefix3 = indent( prefix2 );
            // Output previously used size if it is not in the list given here.
            if ( !IMGOPTS.contains( param ) ) {
                builder.append( prefix3 + "<OPTION " + "VALUE=\"" + param + "\" selected>&nbsp;" + param + "</option>\n" );
            }
            for ( String imgopt : IMGOPTS ) {
                String renderedText = "".equals( imgopt ) ? "Original" : imgopt;
                if ( imgopt.equals( param ) ) {
                    builder.append( prefix3 + "<OPTION " + "VALUE=\"" + imgopt + "\" selected>&nbsp;" + renderedText +
                        "</option>\n" );
                } else {
                    builder.append( prefix3 + "<OPTION " + "VALUE=\"" + imgopt + "\">&nbsp;" + renderedText +
                        "</option>\n" );
                }
            }
            prefix2 = unIndent( prefix3 );
            builder.append( prefix2 + "</SELECT>\n" );
            prefix = unIndent( prefix2 );
            builder.append( prefix + "</FORM>\n" );
        }

        // "None" returns the selector alone, or an empty string when no selector was written.
        if ( param.equals( "None" ) ) {
            return builder.toString();
        }

        for ( KeyImg key : keyImages ) {
            // A count that is missing or cannot be parsed counts as 0, so the first use of an
            // image gets index 1.
            String idxS = imageCounts.getProperty( key.m_img, "0" );
            int idx = 0;
            try {
                idx = Integer.parseInt( idxS );
            } catch ( Throwable t ) {
            }
            idx++;
            imageCounts.setProperty( key.m_img, "" + idx );
            // For base "/cases/frame.jsp?f=42" at size "256x256", the first URL is
            // "/cases/frame.jsp?f=42.256x256r1.jpg". With the empty original size, it is
            // "/cases/frame.jsp?f=42.r1.jpg".
            builder.append( prefix + "<A>" + "<IMG " + ( printFriendly ? "src" : "pitty" ) + "=\"" + key.m_img + "." +
                param + sep + idx + suffix + "\" ");
            builder.append(" border=0 vspace=0 hspace=0></a> \n" );
        }
        if ( !printFriendly ) {
            // Non-print pages give the URL only in the "pitty" attribute, and this script
            // registers loadImages to run on page load.
            builder.append( "<script language=javascript>addLoadEvent(loadImages);</script>" );
        }
        return builder.toString();
    }

    // escapes a request value for use inside HTML text and attributes
    private static String escapeAttribute( String s )
    {
        if ( s == null ) {
            return null;
        }
        // Ampersands are replaced first so that the entities added by the later replaces are not
        // escaped again. A null input is returned as null so the caller's fallback still applies.
        return s.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    /**
     * Checks the properties and throws an exception on any fatal error.
     *
     */
    public void checkProperties() throws IMException
    {
        // no checks implemented
    }
    /**
     * Pairs a base image URL with the two numbers read from its clip or size line; only the URL is
     * used when building the output.
     */
    private static class KeyImg
    {
        public final String m_img;

        public final int m_width;

        public final int m_height;

        KeyImg( String img, int width, int height )
        {
            m_img = img;
            m_width = width;
            m_height = height;
        }
    }
}
