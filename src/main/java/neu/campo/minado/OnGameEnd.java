/*
 * Game-over callbacks: win receives a time value, lose receives nothing.
 */
package neu.campo.minado;

@SuppressWarnings("unused")
public interface OnGameEnd
{
    void win(long time);
    void lose();
}
