package com.ralranor.sweethome3d.viewcontroller;

/**
 * A controller of a part of the user interface, also the key of its localized texts.
 */
public interface Controller {
}
