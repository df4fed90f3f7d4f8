package com.ralranor.sweethome3d.viewcontroller;

/**
 * A view of the user interface.
 */
public interface View {
}
