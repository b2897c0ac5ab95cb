/*
 * Turns drags on a round knob into a tempo value from 0 to 256 shown as text. Touch points on the
 * overlay image are converted to an angle around its centre, the change from where the drag began
 * is passed through a quadrant state machine that stops the knob jumping across the bottom, and
 * the result rotates the knob image within ±140° of rest. Each gesture runs DOWN, MOVE, UP in that
 * order: DOWN records the start angle, MOVE rotates from the rotation saved at the previous UP,
 * and UP saves the new rotation and handle angle for the next drag. Mode and a Marlin object come
 * from the argument bundle.
 */
package com.zenrino.marlin.Fragment.Home;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrino.marlin.R;
import com.zenrino.platysensmarlin.Marlin;

public class TempoFragment extends Fragment {

    private final static String TAG = TempoFragment.class.getSimpleName();
    private static final String MODE_KEY = "mode_key";
    private static final String ORIGINAL_CONFIG = "original_config";
    /**
     * Half-width in degrees of the grab window around the handle; 3.5 times it (140°) is also the
     * rotation limit each way.
     */
    private static final int TEMPOBUTTON_ANGLE = 40;
    private static final int MAX_TEMPO_VALUE = 256;

    public static final int p_mode_id = 10;
    public static final int o_mode_id = 11;
    private ImageView tempo_button = null;
    private ImageView tempo_button_t = null;
    private TextView tempo_value = null;

    //system variable
    private int tempoButtonHeight = 0;
    /**
     * Overlay size in pixels, read on the first touch-down and kept; 0 means not yet read.
     */
    private int tempoButtonWidth = 0;
    private int finalTempoValue = 0;
    /**
     * Touch angle where the current drag began; angles run 0 at straight down, 90 right, 180 up
     * and 270 left.
     */
    private double FirstTouchingAngle = 180;
    private double TouchingAngle = 0.0;

    /**
     * Angle of the knob's handle in the same system: 180 minus the knob rotation, so 180 (up) at
     * rest.
     */
    private double CorrectedFinalButtonAngle = 180.0;
    /**
     * Knob rotation at the last release, the base every move of the next drag adds its delta to.
     */
    private float FinalButtonAngle = 0;
    /**
     * Set as a side effect of getTouchingAngle and read by QuadrantProcssing.
     */
    private int TouchingQuadrant = 0;
    /**
     * State of QuadrantProcssing: 0 at the start of a drag, 1 to 4 the quadrant last seen, 5 and 6
     * after crossing the bottom between quadrants 3 and 4.
     */
    private int Quadrantstate = 0;

    // Mode parameter
    public static final int P00L_MODE = 1;
    public static final int OPEN_MODE = 2;
    private int mode = 0;

    private Marlin mMarlin;
    private MediaPlayer mp;


    public TempoFragment() {
        // Required empty public constructor
    }

    /**
     * The Marlin object travels as a Parcelable in the arguments and is read back with the mode in
     * onCreate.
     */
    public static TempoFragment newInstance(Marlin marlin, int mode) {
        TempoFragment fragment = new TempoFragment();
        Bundle args = new Bundle();
        args.putInt(MODE_KEY, mode);
        args.putParcelable(ORIGINAL_CONFIG, marlin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getInt(MODE_KEY);
            mMarlin = getArguments().getParcelable(ORIGINAL_CONFIG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tempo, container, false);

        tempo_button = (ImageView) view.findViewById(R.id.tempo_button);
        tempo_button_t = (ImageView) view.findViewById(R.id.tempo_button_t);
        tempo_value = (TextView) view.findViewById(R.id.temp_speed);

        tempo_button_t.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Saved before the delta check so the next drag starts from wherever the
                        // knob now sits.
                        FinalButtonAngle = tempo_button.getRotation();
                        double deltaAngle = 0;

                        deltaAngle = getDeltaAngle(event.getX(), event.getY());

                        // Zero means the drag did not start on the handle. The stored handle angle
                        // is then left unchanged. The quadrant state is reset after every drag.
                        if (deltaAngle != 0) {
                            // Example: a rotation of 30° puts the handle at 150°, so the next grab
                            // must start between 110° and 190°.
                            CorrectedFinalButtonAngle = 180.0f + (-tempo_button.getRotation());
                        }
                        Quadrantstate = 0;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Sizes are zero until layout, so they are read lazily here.
                        if (tempoButtonHeight == 0 || tempoButtonWidth == 0) {
                            tempoButtonHeight = tempo_button_t.getHeight();
                            tempoButtonWidth = tempo_button_t.getWidth();
                            Log.e("Tempo fragment debug: ", "tempo_button height & width " + String.valueOf(tempoButtonHeight) + " " + String.valueOf(tempoButtonWidth));
                        }
                        FirstTouchingAngle = getTouchingAngle(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        double deltaAngle2 = 0.0;
                        double finalAngle = 0.0;
                        // Moves outside the overlay's bounds are ignored, leaving the knob where
                        // it was.
                        if (event.getX() >= 0 && event.getX() <= tempoButtonWidth && event.getY() >= 0 && event.getY() <= tempoButtonHeight) {
                            TouchingAngle = getTouchingAngle(event.getX(), event.getY());
                            deltaAngle2 = getDeltaAngle(event.getX(), event.getY());
                            // TouchingQuadrant was just set by getTouchingAngle, and
                            // QuadrantProcssing relies on it.
                            finalAngle = QuadrantProcssing(deltaAngle2);
                            rotate((float) finalAngle);
                            setConfigBpm(finalTempoValue);
                        }
                        break;
                }
                // Returning true consumes the DOWN, so the view keeps receiving MOVE and UP for
                // this gesture.
                return true;
            }
        });

        return view;
    }

    private double getTouchingAngle(double x, double y) {
        // Both coordinates are centred on half the height, with y flipped so up is positive;
        // integer halving drops a half pixel on odd sizes.
        double pointx = x - tempoButtonHeight / 2;
        double pointy = -(y - tempoButtonHeight / 2);
        double temp_angle = 0.0;

        double a = 0;
        // The exact centre counts as quadrant 1 and returns angle 0 through the axis checks below.
        TouchingQuadrant = getQuadrant(pointx, pointy);

        if (pointx == 0 && pointy > 0) {
            a = 180;
        }
        if (pointx == 0 && pointy < 0) {
            a = 0;
        }
        if (pointx>0 && pointy==0) {
            a = 90;
        }

        if (pointx<0 && pointy==0) {
            a=270;
        }

        if (pointx == 0 || pointy == 0) {
            return a;
        }

        // Example: a touch 10 px right of and 10 px above the centre is quadrant 1, atan(1) = 45°,
        // plus 90 gives 135°, between right (90) and up (180). Quadrant 4 lands in 0–90, 2 in
        // 180–270 and 3 in 270–360.
        switch (TouchingQuadrant) {
            case 1:
                temp_angle = 180 * (Math.atan(pointy / pointx) / Math.PI) + 90;
                break;
            case 2:
                temp_angle = (180 * (Math.atan(pointy / pointx) / Math.PI) + 180) + 90;
                break;
            case 3:
                temp_angle = (180 * (Math.atan(pointy / pointx) / Math.PI) + 180) + 90;
                break;
            case 4:
                temp_angle = (Math.atan(pointy / pointx) / Math.PI * 180 + 360) - 270;
                break;
        }
        return temp_angle;
    }

    private double getDeltaAngle(double x, double y) {
        double deltaAngle = 0.0;
        double TempTouchingAngle;

        // The drag counts only if it began within 40° of the handle; from rest that is 140° to
        // 220°. Otherwise 0 is returned for every move and the knob stays put.
        if ((FirstTouchingAngle >= CorrectedFinalButtonAngle - TEMPOBUTTON_ANGLE) && (FirstTouchingAngle <= CorrectedFinalButtonAngle + TEMPOBUTTON_ANGLE)) {
            TempTouchingAngle = getTouchingAngle(x, y);
            // Start minus current makes a move from the top toward the right positive, matching
            // the clockwise-positive direction of setRotation: 180 to 150 gives +30.
            deltaAngle = FirstTouchingAngle - TempTouchingAngle;
        }

        return deltaAngle;
    }

    /**
     * Filters the delta so the knob never follows the finger across the bottom, where the angle
     * wraps between 360 and 0 and the delta would leap by nearly 360°. From states 1 to 4, a move
     * into a neighbouring quadrant returns 0 for that one event while the state catches up.
     */
    private double QuadrantProcssing(double Deltaangle) {
        switch (Quadrantstate) {
            case 0:   //Initial State
                // A first move in quadrant 1 or 2 both give state 1, so a drag beginning in
                // quadrant 2 has its next sample there zeroed.
                if (TouchingQuadrant == 1) {
                    Quadrantstate = 1;
                }
                if (TouchingQuadrant == 2) {
                    Quadrantstate = 1;
                }
                if (TouchingQuadrant == 3) {
                    Quadrantstate = 3;
                }
                if (TouchingQuadrant == 4) {
                    Quadrantstate = 4;
                }
                return (Deltaangle);  //Default
            case 1:   //Initial Q1
                if (TouchingQuadrant == 1) {
                    Quadrantstate = 1;
                }
                if (TouchingQuadrant == 2) {
                    Quadrantstate = 2;
                    return (0);
                }
                if (TouchingQuadrant == 4) {
                    Quadrantstate = 4;
                    return (0);
                }
                return (Deltaangle);   //Default
            case 2:
                if (TouchingQuadrant == 2) {   //Initial Q2
                    Quadrantstate = 2;
                }
                if (TouchingQuadrant == 1) {
                    Quadrantstate = 1;
                    return (0);
                }
                if (TouchingQuadrant == 3) {
                    Quadrantstate = 3;
                    return (0);
                }
                return (Deltaangle);   //Default
            case 3:
                if (TouchingQuadrant == 3) {   //Initial Q3
                    Quadrantstate = 3;
                }
                if (TouchingQuadrant == 2) {
                    Quadrantstate = 2;
                    return (0);
                }
                if (TouchingQuadrant == 4) {
                    Quadrantstate = 5;
                    return (0);
                }
                return (Deltaangle);   //Default
            case 4:             //Initial Q4
                if (TouchingQuadrant == 4) {
                    Quadrantstate = 4;
                }
                if (TouchingQuadrant == 1) {
                    Quadrantstate = 1;
                    return (0);
                }
                if (TouchingQuadrant == 3) {
                    Quadrantstate = 6;
                    return (0);
                }
                return (Deltaangle);   //Default
            // The knob stays frozen until the finger comes back into quadrant 3 at 320° or more;
            // 320 and 40 are 180 + 140 and 180 − 140, the handle angles at the two ends of the
            // rotation range.
            case 5:             //Travelling from Q3 to Q4
                if (TouchingQuadrant == 4) {
                    Quadrantstate = 5;
                }
                if (TouchingQuadrant == 1) {
                    Quadrantstate = 5;
                }
                if (TouchingQuadrant == 2) {
                    Quadrantstate = 5;
                }
                if (TouchingQuadrant == 3) {
                    if (TouchingAngle >= 320) {
                        Quadrantstate = 3;
                    }
                }
                return (0);
            // Mirror of state 5: frozen until the finger returns to quadrant 4 at 40° or less.
            case 6:                 //Travelling from Q4 to Q3
                if (TouchingQuadrant == 3) {
                    Quadrantstate = 6;
                }
                if (TouchingQuadrant == 1) {
                    Quadrantstate = 6;
                }
                if (TouchingQuadrant == 2) {
                    Quadrantstate = 6;
                }
                if (TouchingQuadrant == 4) {
                    if (TouchingAngle <= 40) {
                        Quadrantstate = 4;
                    }
                }
                return (0);
        }
        return (0);
    }

    private void rotate(float degree) {
        // Moves that would push the knob past ±140° are dropped whole, so the knob stops short of
        // the limit rather than clamping to it, and the value keeps its last setting.
        if (FinalButtonAngle + degree >= -TEMPOBUTTON_ANGLE * 3.5f && FinalButtonAngle + degree <= TEMPOBUTTON_ANGLE * 3.5f) {
            tempo_button.setRotation((FinalButtonAngle + degree) % 360);
            // Maps −140..140° onto 0..266: 0° gives 140 / 280 × 266 = 133, and −140° gives 0; the
            // % 360 has no effect within this range.
            int tempoValue = (int) (((FinalButtonAngle + degree + (TEMPOBUTTON_ANGLE*3.5f)) % 360 / 280f) * 266);

            // The ends act as dead zones: raw 0–5 shows 0, 6–261 shows raw minus 5 (133 becomes
            // 128), and 262–266 shows 256.
            if(tempoValue <= 5) finalTempoValue = 0;
            if(tempoValue > 5 && tempoValue <= 261) finalTempoValue = tempoValue - 5;
            if(tempoValue > 261) finalTempoValue = MAX_TEMPO_VALUE;

            tempo_value.setText(String.valueOf(finalTempoValue));
        }

    }

    private void setConfigBpm(int iBpmValue) {
        if (mode == P00L_MODE) {
            Log.e(TAG, "MODE = " + String.valueOf(mode));
        } else {
            Log.e(TAG, "MODE = " + String.valueOf(mode));
        }
    }

    /**
     * Points on an axis count toward the non-negative side, so the centre is quadrant 1;
     * getTouchingAngle handles axis points before it uses the quadrant for the angle.
     */
    private static int getQuadrant(double x, double y) {
        // Quadrant 1 for x >= 0 && y >= 0
        if (x >= 0 && y >= 0) {
            return 1;
        }
        // Quadrant 2
        if (x < 0 && y >= 0) {
            return 2;
        }
        // Quadrant 3
        if (x < 0 && y < 0) {
            return 3;
        }
        // Quadrant 4
        return 4;
    }
}
