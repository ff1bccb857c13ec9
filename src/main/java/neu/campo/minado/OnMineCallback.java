/*
 * Listener with four argument-free notifications for events on a mine.
 */
package neu.campo.minado;

public interface OnMineCallback
{
    void cliked();
    void marked();
    void updated();
    void exploded();
}
