package com.ralranor.sweethome3d.viewcontroller;

/**
 * A view whose items may be copied, cut and pasted.
 */
public interface TransferableView extends View {
}
