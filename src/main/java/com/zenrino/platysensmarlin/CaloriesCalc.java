/*
 * Estimates calories burned in a swim from body weight, duration, distance and stroke name. The
 * constructor turns duration and distance into a capped pace, and getCalc applies a per-stroke
 * formula to that pace.
 */
package com.zenrino.platysensmarlin;

public class CaloriesCalc {
    private double _userWeight = 0.0;
    private double _duration = 0.0;
    private String _swimStyle = null;
    private double _pace = 0.0;

    public CaloriesCalc(double userWeight, double duration, String swimStyle, double distance){
        _userWeight = userWeight;
        _duration = duration;
        _swimStyle = swimStyle;
        if (distance == 0.0)
        {
            _pace = 0.0;
        }
        else {
            // Example: duration 1800 and distance 1000 give 180, while distance 500 gives 360,
            // which is capped to 240.
            _pace = Math.min(240, (duration / distance) * 100); // 当前配速s/100m
        }
    }

    public double getCalc(){
        // Zero pace, which comes from zero distance, yields 0 before the stroke is checked.
        if (_pace == 0.0)
        {
            return 0.0;
        }
        // Names must match exactly, case included, and any other name returns 0.
        switch (_swimStyle){
            case "Freestyle":
                // Example: pace 180, weight 70 and duration 1800 give (14.32 - 8.28) * 70 * 0.5 =
                // 211.4.
                double calcFs = (14.32 - _pace * 0.046) * _userWeight * _duration / 3600.0;
                if (calcFs < 0.0){
                    return 0.0;
                }
                else {
                    return calcFs;
                }
            case "Backstroke":
                double calcBs = (12.49 - _pace * 0.043) * _userWeight * _duration / 3600.0;
                if (calcBs < 0.0){
                    return 0.0;
                }
                else {
                    return calcBs;
                }
            case "Breaststroke":
                double calcBrs = (13.48 - _pace * 0.045) * _userWeight * _duration / 3600.0;
                if (calcBrs < 0.0){
                    return 0.0;
                }
                else {
                    return calcBrs;
                }
            case "Butterfly":
                // Butterfly ignores pace and uses a flat rate.
                double calcBuf = 13.8 * _userWeight * _duration / 3600.0;
                if (calcBuf < 0.0){
                    return 0.0;
                }
                else {
                    return calcBuf;
                }
            default:
                return 0.0;
        }
    }
}
