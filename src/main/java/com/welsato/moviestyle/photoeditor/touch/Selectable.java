package com.welsato.moviestyle.photoeditor.touch;

import com.welsato.moviestyle.photoeditor.touch.TouchDispatcher.Transformer;

/**
 * An item that a gesture can move, scale and turn, and that a touch can hit.
 */
public interface Selectable {

    boolean setPos(Transformer t);

    boolean containsPoint(float x, float y);
}
