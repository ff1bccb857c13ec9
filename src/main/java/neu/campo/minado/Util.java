/*
 * Converts dp and sp values to pixels by multiplying them by the pixel size of the dimen_dp or
 * dimen_sp resource. Static methods take a Context; the instance methods use the one stored at
 * construction.
 */
package neu.campo.minado;

import android.content.Context;

@SuppressWarnings("unused")
public class Util
{
    private Context context;

    public Util(Context context)
    {
        this.context = context;
    }

    /**
     * getDimension returns pixels. If dimen_dp resolves to 2.5, getDp(ctx, 3) gives 7.5, which the
     * cast truncates to 7, while the float overload keeps 7.5.
     */
    public static int getDp(Context context, int dp)
    {
        final float scale = context.getResources().getDimension(R.dimen.dimen_dp);
        return (int)(scale * dp);
    }

    public static float getDp(Context context, float dp)
    {
        final float scale = context.getResources().getDimension(R.dimen.dimen_dp);
        return dp * scale;
    }

    public int getDp(int dp)
    {
        final float scale = context.getResources().getDimension(R.dimen.dimen_dp);
        return (int)(scale * dp);
    }

    public float getDp(float dp)
    {
        final float scale = context.getResources().getDimension(R.dimen.dimen_dp);
        return dp * scale;
    }

    public float getSp(float sp)
    {
        return context.getResources().getDimension(R.dimen.dimen_sp) * sp;
    }
}
