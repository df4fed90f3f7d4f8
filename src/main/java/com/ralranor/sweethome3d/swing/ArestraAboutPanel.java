/*
 * Builds an About panel: a header with a scaled logo, the product name and a version line, above
 * three tabs of read-only HTML. The constructor does all the assembly. text fetches localized
 * strings, escape makes plain strings safe to embed in HTML, and page turns each fragment into a
 * scrollable editor coloured from the look-and-feel whose links open in the browser. Tab contents
 * mix localized strings, the version passed in and pieces cut out of the caller's generic about
 * HTML.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.tools.PackageIdentity;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

/** Painel Sobre da Zavia, com abas de visao geral, creditos e detalhes tecnicos. */
public class ArestraAboutPanel extends JPanel {
    public ArestraAboutPanel(UserPreferences preferences, String homeVersion, String genericAbout) {
        // Like every pixel size here, the gap is multiplied by the resolution scale, so at 1.5 the
        // 18 px gap becomes 27.
        super(new BorderLayout(0, Math.round(18 * SwingTools.getResolutionScale())));
        float scale = SwingTools.getResolutionScale();
        int margin = Math.round(12 * scale);
        setBorder(BorderFactory.createEmptyBorder(margin, margin, margin, margin));

        JPanel brand = new JPanel(new BorderLayout(Math.round(16 * scale), 0));
        // The resource is resolved relative to this class's package and stretched to a square of
        // logoSize, 64 px at scale 1, whatever the image's own proportions.
        ImageIcon original = new ImageIcon(ArestraAboutPanel.class.getResource("resources/aboutIcon.png"));
        int logoSize = Math.round(64 * scale);
        JLabel logo = new JLabel(new ImageIcon(original.getImage().getScaledInstance(
            logoSize, logoSize, Image.SCALE_SMOOTH)));
        logo.getAccessibleContext().setAccessibleName("Zavia");
        brand.add(logo, BorderLayout.LINE_START);
        JPanel titles = new JPanel();
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        JLabel name = new JLabel("Zavia");
        name.setFont(name.getFont().deriveFont(Font.BOLD, name.getFont().getSize2D() * 1.8f));
        titles.add(name);
        titles.add(Box.createVerticalStrut(Math.round(6 * scale)));
        Map<String, String> identity = PackageIdentity.read();
        // The version is shown only when the identity state is exactly "observed"; any other
        // state, or a missing key, shows the unavailable message.
        boolean observed = "observed".equals(identity.get("state"));
        JLabel version = new JLabel(observed
            ? text(preferences, "packageVersion") + " " + identity.get("version")
            : text(preferences, "identityUnavailable"));
        version.setFont(version.getFont().deriveFont(Font.PLAIN));
        titles.add(version);
        brand.add(titles, BorderLayout.CENTER);
        add(brand, BorderLayout.NORTH);

        // The first <p>...</p> becomes the notice for the technical tab and what follows it
        // becomes the credits; 4 is the length of "</p>". For "<p>A</p>B</center>" the notice is
        // "<p>A</p>" and the credits "B" after clean-up. Without "<p>", the search for "</p>"
        // starts at index 0, so the notice stays empty while credits may still begin after a
        // closing tag.
        int dedicationStart = genericAbout.indexOf("<p>");
        int dedicationEnd = genericAbout.indexOf("</p>", dedicationStart);
        String trademarkNotice = dedicationStart >= 0 && dedicationEnd >= 0
            ? genericAbout.substring(dedicationStart, dedicationEnd + 4)
            : "";
        String credits = dedicationEnd >= 0
            ? genericAbout.substring(dedicationEnd + 4)
            : genericAbout;
        // Stripping the font markup lets the body colour and font set in page apply to the credits
        // and notice.
        credits = credits.replace("</center>", "").replace("</font>", "");
        trademarkNotice = trademarkNotice.replaceAll("<font[^>]*>|</font>", "");
        String upstreamCredits = credits.replaceAll("<font[^>]*>", "");
        String intro = "<h2>" + text(preferences, "introTitle") + "</h2>"
            + "<p>" + text(preferences, "intro") + "</p>"
            + "<p>" + text(preferences, "base") + " <b>Sweet Home 3D "
            + escape(homeVersion) + "</b>.</p>"
            + "<p>" + text(preferences, "versionNote") + "</p>";
        String upstream = "<h2>" + text(preferences, "origin") + "</h2>"
            + "<p>" + text(preferences, "creditNote") + "</p>"
            + upstreamCredits;
        String identityText = observed
            ? escape(text(preferences, "packageIdentity")) + " <b>"
                + escape(identity.get("distributionId")) + "</b>"
            : escape(text(preferences, "identityUnavailable"));
        String technical = "<h2>" + text(preferences, "technical") + "</h2>"
            + "<p>" + identityText + "</p>"
            + "<p>" + escape(text(preferences, "identityScope")) + "</p>"
            + trademarkNotice;

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(text(preferences, "overview"), page(intro));
        tabs.addTab(text(preferences, "credits"), page(upstream));
        tabs.addTab(text(preferences, "technical"), page(technical));
        // Mnemonics are set by tab index, so they follow the order of the addTab calls above and
        // must move with them.
        tabs.setMnemonicAt(0, KeyEvent.VK_S);
        tabs.setMnemonicAt(1, KeyEvent.VK_C);
        tabs.setMnemonicAt(2, KeyEvent.VK_T);
        tabs.setPreferredSize(new Dimension(Math.round(540 * scale), Math.round(320 * scale)));
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Keys are looked up with this class passed to the preferences, so each key here is resolved
     * for this panel.
     */
    private static String text(UserPreferences preferences, String key) {
        return preferences.getLocalizedString(ArestraAboutPanel.class, key);
    }

    private JScrollPane page(String html) {
        JEditorPane editor = new JEditorPane("text/html", "");
        editor.setEditable(false);
        // This makes the HTML renderer draw unstyled text with the editor's own font and
        // foreground, which are set from the label defaults next.
        editor.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        editor.setFont(UIManager.getFont("Label.font").deriveFont(Font.PLAIN));
        Color text = UIManager.getColor("Label.foreground");
        Color panel = UIManager.getColor("Panel.background");
        editor.setForeground(text);
        editor.setBackground(panel);
        // Masking off the alpha byte leaves six hex digits: a foreground of RGB (51, 51, 51) gives
        // "#333333". Links share this colour and differ only by underlining.
        String textHex = String.format("#%06x", text.getRGB() & 0xffffff);
        HTMLDocument document = (HTMLDocument)editor.getDocument();
        document.getStyleSheet().addRule("body { color: " + textHex
            + "; margin: 12px; } a { color: " + textHex
            + "; text-decoration: underline; } h2 { font-size: 115%; margin-top: 2px; } p { margin-top: 10px; }");
        editor.setText("<html><body>" + html + "</body></html>");
        // Resetting the caret keeps the scroll pane at the top of the page.
        editor.setCaretPosition(0);
        editor.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent event) {
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    SwingTools.showDocumentInBrowser(event.getURL());
                }
            }
        });
        JScrollPane scroll = SwingTools.createScrollPane(editor);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        return scroll;
    }

    private static String escape(String text) {
        // Ampersands go first; replacing them later would turn the "&" of "&lt;" into "&amp;lt;".
        // "a<b & c" becomes "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
