/*
 * Pastes a clipboard image into the plan as a floor image. It first refuses when the selected
 * level is not viewable or the plan controller is in a modification state. It then redraws the
 * image into an ARGB buffer, saves it as a temporary PNG, and sizes and places it against the
 * visible plan area before handing it to the controller. Any failure reports a paste error through
 * the controller, and the temporary file is deleted unless the paste succeeded.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.tools.OperatingSystem;
import com.ralranor.sweethome3d.tools.TemporaryURLContent;
import com.ralranor.sweethome3d.viewcontroller.HomeController;
import com.ralranor.sweethome3d.viewcontroller.PlanView;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Imports clipboard images as floor images, written to a temporary PNG file.
 */
final class ImageFloorTransferSupport {
  private ImageFloorTransferSupport() {
  }

  /**
   * Returns true only when pasteImageFloor accepts the image. A non-null point replaces the centre
   * of the visible area as the position.
   */
  static boolean importImage(Home home, HomeController controller, Transferable clipboard, Point2D point) {
    File image = null;
    boolean imported = false;
    try {
      Level level = home.getSelectedLevel();
      if ((level != null && !level.isViewable())
          || controller.getPlanController().isModificationState()) {
        return false;
      }
      Object data = clipboard.getTransferData(DataFlavor.imageFlavor);
      if (!(data instanceof Image)) {
        throw new IOException("No clipboard image");
      }
      ImageIcon icon = new ImageIcon((Image) data);
      int width = icon.getIconWidth();
      int height = icon.getIconHeight();
      // The product is taken as a long so huge sizes cannot overflow int. For example, 50,000 ×
      // 50,000 = 2.5 billion passes int range but is caught here against the 64 million pixel cap.
      if (width <= 0 || height <= 0 || (long) width * height > 64_000_000L) {
        throw new IOException("Invalid clipboard image dimensions");
      }
      // Drawing into a fresh ARGB buffer gives ImageIO a BufferedImage whatever Image class the
      // clipboard supplied.
      BufferedImage rendered = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = rendered.createGraphics();
      try {
        graphics.drawImage(icon.getImage(), 0, 0, null);
      } finally {
        graphics.dispose();
      }
      image = OperatingSystem.createTemporaryFile("pasted-floor-", ".png");
      if (!ImageIO.write(rendered, "PNG", image)) {
        throw new IOException("PNG writer unavailable");
      }
      PlanView view = controller.getPlanController().getView();
      Rectangle visible = view instanceof JComponent ? ((JComponent) view).getVisibleRect() : new Rectangle();
      float scaleWidth = width;
      float scaleHeight = height;
      float x = 0;
      float y = 0;
      // Fits the image to 70% of the visible area's tighter dimension and centres it. For example,
      // with a visible area of 1000×500 model units and a 200×100 pixel image, min(5, 5) × 0.7 =
      // 3.5 gives 700×350 centred in the view.
      if (visible.width > 0 && visible.height > 0) {
        float left = view.convertXPixelToModel(visible.x);
        float top = view.convertYPixelToModel(visible.y);
        float right = view.convertXPixelToModel(visible.x + visible.width);
        float bottom = view.convertYPixelToModel(visible.y + visible.height);
        float factor = 0.7f * Math.min((right - left) / width, (bottom - top) / height);
        scaleWidth *= factor;
        scaleHeight *= factor;
        x = (left + right) / 2;
        y = (top + bottom) / 2;
      }
      if (point != null) {
        x = (float) point.getX();
        y = (float) point.getY();
      }
      // Compares by identity with the level captured at the start, so a level switch during the
      // work aborts instead of pasting onto another level.
      if (home.getSelectedLevel() != level) {
        throw new IOException("Selected level changed");
      }
      imported = controller.pasteImageFloor(new TemporaryURLContent(image.toURI().toURL()), scaleWidth, scaleHeight, x, y);
      return imported;
    } catch (UnsupportedFlavorException ex) {
      controller.showImagePasteError();
      return false;
    } catch (IOException ex) {
      controller.showImagePasteError();
      return false;
    } catch (IllegalArgumentException ex) {
      controller.showImagePasteError();
      return false;
    } finally {
      // The file is kept after a successful paste because the pasted content refers to it by URL.
      if (!imported && image != null) {
        image.delete();
      }
    }
  }
}
