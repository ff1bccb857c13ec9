package neu.campo.minado;

interface OnStatus
{
    void updateFlagsCount(int count);
    void start(long startTimestamp);
    /**
     * stopTimestamp is boxed here, so implementations must accept null.
     */
    void onResume(long startTimestamp, Long stopTimestamp);
    void stop(long stopTimestamp);
}
