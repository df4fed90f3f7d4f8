/*
 * Shows a one-line MCP status for a home, in Portuguese or English, refreshed every second by a
 * Swing timer while the label is displayed. addNotify refreshes and starts the timer, and
 * removeNotify stops it. Each refresh reads McpIntegrationState.get(home) and the bridge
 * preference, joins the bridge status, document name and optional session, contact, operation,
 * durability and unsaved-change segments with " · ", and sets both the text and an HTML tool tip
 * with a fixed explanation.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.McpIntegrationState;
import com.ralranor.sweethome3d.model.UserPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.Timer;

final class McpStatusLabel extends JLabel {
  private final Home home;
  private final UserPreferences preferences;
  private final Timer timer;
  /**
   * The language is decided once, from the default locale and not from the preferences.
   */
  private final boolean pt = Locale.getDefault().getLanguage().equals("pt");

  McpStatusLabel(Home home, UserPreferences preferences) {
    this.home = home;
    this.preferences = preferences;
    setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    this.timer = new Timer(1000, new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          refresh();
        }
      });
    // Gives the label its text, and so its size, before it is first displayed.
    refresh();
  }

  public void addNotify() {
    super.addNotify();
    refresh();
    this.timer.start();
  }

  public void removeNotify() {
    this.timer.stop();
    super.removeNotify();
  }

  private void refresh() {
    McpIntegrationState state = McpIntegrationState.get(this.home);
    String bridgeStatus;
    if (!this.preferences.isMcpBridgeEnabled()) {
      bridgeStatus = this.pt ? "desativado" : "disabled";
    } else if ("listening".equals(state.connection)) {
      bridgeStatus = this.pt ? "ponte disponível" : "bridge listening";
    } else if ("error".equals(state.connection)) {
      bridgeStatus = this.pt ? "ponte indisponível" : "bridge unavailable";
    } else {
      bridgeStatus = this.pt ? "sem ponte observada" : "no bridge observed";
    }
    String untitled = this.pt ? "Sem título" : "Untitled";
    // The home name is treated as a path, and only its last file-name component is shown.
    String document = this.home.getName() == null ? untitled : new File(this.home.getName()).getName();
    StringBuilder text = new StringBuilder("MCP: ").append(bridgeStatus).append(" · ").append(document);
    if (state.session != null) {
      text.append(" · ").append(this.pt ? "vínculo " : "binding ")
          .append(state.session.substring(0, 8));
    }
    if (state.lastContact > 0) {
      text.append(" · ").append(this.pt ? "cliente observado há " : "client observed ")
          .append(Math.max(0L, (System.currentTimeMillis() - state.lastContact) / 1000L))
          .append(this.pt ? " s" : " s ago");
    }
    if (state.operation != null) {
      text.append(" · ").append(state.operation).append(": ").append(state.phase);
    }
    if ("intent_only".equals(state.durability)) {
      text.append(" · ").append(this.pt
          ? "recibo final não persistido"
          : "final receipt not persisted");
    }
    if (this.home.isModified()) {
      text.append(" · ").append(this.pt ? "alterações não salvas" : "unsaved changes");
    }
    setText(text.toString());
    String explanation = this.pt
        ? "Ponte disponível não comprova cliente conectado. O vínculo e o último contato são observações; uma operação concluída não salva o desenho."
        : "Listening does not prove a connected client. Binding and last contact are observations; a completed operation does not save the document.";
    // The text is escaped because it contains the document name and state strings, which could
    // otherwise be read as HTML markup.
    setToolTipText("<html><body width='480'>"
        + escapeHtml(text.toString()) + "<br><br>" + escapeHtml(explanation) + "</body></html>");
  }

  private static String escapeHtml(String text) {
    // The ampersand is replaced first so the entities produced for "<" and ">" are not escaped
    // again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
