/*
 * Tallies how many packets of each kind have been seen and keeps a running text trail of short
 * tags for some of them, for debug output. Each add_ method bumps one counter, and most also
 * append a tag to dataCounter, often followed by the type number passed in. getCounterReport
 * renders the counters as KEY:count pairs, and getCounterReport2 joins the trail with that
 * summary. reset zeroes the counters but not the trail, so the trail keeps growing across resets
 * for the life of the object.
 */
package com.zenrino.platysensmarlin.Debug;

public class DataCounter {
    /**
     * One counter per packet kind, raised only by its own add_ method and zeroed by the
     * constructor and by reset; as ints they wrap after 2^31-1 increments.
     */
    private int opCodeCount;
    private int swimResultCount;
    private int sensorMeasCount;
    private int headingCount;
    private int gpsRawCount;
    private int gpsResultCount;
    private int marlinInfoCount;
    private int openWaterSummaryCount;
    private int poolSummaryCount;
    private int gpsSvCount;
    private int reportParamOwCount;
    private int reportParamCount;
    private int owCourseIdCount;
    private int trainProgIdCount;
    private int unknownCount;
    private int calAngleCount;

    /**
     * Tag trail that starts as " |" and grows by string concatenation with each tagged packet;
     * reset does not clear it.
     */
    String dataCounter;

    public DataCounter(){
        opCodeCount = 0;
        swimResultCount = 0;
        sensorMeasCount = 0;
        headingCount = 0;
        gpsRawCount = 0;
        gpsResultCount = 0;
        marlinInfoCount = 0;
        openWaterSummaryCount = 0;
        poolSummaryCount = 0;
        gpsSvCount = 0;
        reportParamOwCount = 0;
        reportParamCount = 0;
        owCourseIdCount = 0;
        trainProgIdCount = 0;
        unknownCount = 0;
        calAngleCount = 0;

        dataCounter = " |";
    }

    public void reset(){
        opCodeCount = 0;
        swimResultCount = 0;
        sensorMeasCount = 0;
        headingCount = 0;
        gpsRawCount = 0;
        gpsResultCount = 0;
        marlinInfoCount = 0;
        openWaterSummaryCount = 0;
        poolSummaryCount = 0;
        gpsSvCount = 0;
        reportParamOwCount = 0;
        reportParamCount = 0;
        owCourseIdCount = 0;
        trainProgIdCount = 0;
        unknownCount = 0;
        calAngleCount = 0;
    }

    public void add_PAYLOAD_OP_CODE(int op_type){
        opCodeCount++;
        // For op_type 3 the trail " |" becomes " | op3"; the swim-result, GPS-result and unknown
        // methods follow the same pattern with their own prefixes.
        dataCounter += " op"+String.valueOf(op_type);
    }

    public void add_PAYLOAD_SWIM_RESULT(int swim_type){
        swimResultCount++;
        dataCounter += " sr"+String.valueOf(swim_type);
    }

    /**
     * Count-only kinds such as this one, heading, GPS raw, GPS SV and the no-argument summary
     * methods add no tag, so they appear in the report numbers but not in the trail.
     */
    public void add_PAYLOAD_SENSOR_MEAS(){
        sensorMeasCount++;
    }
    public void add_PAYLOAD_HEADING() {headingCount++;}

    public void add_PAYLOAD_GPS_RAW(){
        gpsRawCount++;
    }

    public void add_PAYLOAD_GPS_RESULT(int swim_type){
        gpsResultCount++;
        dataCounter += " gr"+String.valueOf(swim_type);
    }

    public void add_MARLIN_INFO(){
        marlinInfoCount++;
        dataCounter += " mi";
    }

    public void add_MARLIN_OPEN_WATER_SUMMARY(){
        openWaterSummaryCount++;
    }

    public void add_MARLIN_POOL_SUMMARY(){
        poolSummaryCount++;
    }

    /**
     * This overload only tags the trail with the file name and leaves openWaterSummaryCount alone;
     * the no-argument overload does the counting, so recording both needs both calls (the pool
     * pair works the same way).
     */
    public void add_MARLIN_OPEN_WATER_SUMMARY(String file_name){
        dataCounter += " mo_"+file_name+" ";
    }

    public void add_MARLIN_POOL_SUMMARY(String file_name){
        dataCounter += " mp_"+file_name+" ";
    }

    /**
     * Tags the trail with the last-data file name and has no counter of its own.
     */
    public void add_LAST_DATA(String file_name){
        dataCounter += " ld_"+file_name+" ";
    }

    public void add_MARLIN_PAYLOAD_GPS_SV(){
        gpsSvCount++;
    }

    public void add_MARLIN_REPORT_PARAM_OW(){
        reportParamOwCount++;
        dataCounter += " ro";
    }

    public void add_MARLIN_REPORT_PARAM(){
        reportParamCount++;
        dataCounter += " rp";
    }

    public void add_MARLIN_OW_COURSE_ID() {
        owCourseIdCount++;
        dataCounter += " ci";
    }

    public void add_MARLIN_TRAIN_PROG_ID() {
        trainProgIdCount++;
        dataCounter += " pi";
    }

    public void add_UNKNOWN(int uk_type){
        unknownCount++;
        dataCounter += " uk"+String.valueOf(uk_type);
    }

    public void add_MARLIN_CAL_ANGLE() {
        calAngleCount++;
        dataCounter += " ca";
    }

    public String getCounterReport(){
        // Keys come in a fixed order, each count followed by a space except the last, e.g. "OP:2
        // SR:1 ... UK:0".
        String s=  "OP:" + String.valueOf(opCodeCount) + " "
                +"SR:" + String.valueOf(swimResultCount) + " "
                +"SM:" + String.valueOf(sensorMeasCount) + " "
                +"HD:" + String.valueOf(headingCount) + " "
                +"GW:" + String.valueOf(gpsRawCount) + " "
                +"GR:" + String.valueOf(gpsResultCount) + " "
                +"MI:" + String.valueOf(marlinInfoCount) + " "
                +"MO:" + String.valueOf(openWaterSummaryCount) + " "
                +"MP:" + String.valueOf(poolSummaryCount) + " "
                +"GV:" + String.valueOf(gpsSvCount) + " "
                +"RO:" + String.valueOf(reportParamOwCount) + " "
                +"RP:" + String.valueOf(reportParamCount) + " "
                +"CI:" + String.valueOf(owCourseIdCount) + " "
                +"PI:" + String.valueOf(trainProgIdCount) + " "
                +"UK:" + String.valueOf(unknownCount);
        return s;
    }

    public String getCounterReport2(){
        // With the trail " | op3" this yields " | op3   ((( OP:1 SR:0 ... UK:0 )))".
        String s =  dataCounter + "   " + "((( " + getCounterReport() + " )))";
        return s;
    }

    private String byteArrayToString(byte[] data){
        String s = "_";
        for (int i=0;i<data.length;i++){
            s += String.valueOf( 0xFF & data[i]);
            s += "_";
        }
        return s;

    }

}
