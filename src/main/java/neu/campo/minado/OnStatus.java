package neu.campo.minado;

interface OnStatus
{
    void updateFlagsCount(int count);
    void start(long currentTimeMillis);
    /**
     * currentTimeMillis is boxed here, so implementations must accept null.
     */
    void onResume(long realMovedTime, Long currentTimeMillis);
    void stop(long realMovedTime);
}
