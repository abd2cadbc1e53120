/*
 * Single-method callback for passing a visibility flag; BaseFragment implements it by storing the
 * flag.
 */
package app.ui.base;

public interface VisibilityListener {

    void setVisible(boolean visible);
}
