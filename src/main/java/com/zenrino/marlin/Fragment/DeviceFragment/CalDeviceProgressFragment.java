/*
 * Runs a three-phase sensor calibration screen for a Marlin device passed in as a parcelable
 * argument, with a progress bar, percentage text and looping animation per axis. onCreateView
 * starts calibration and registers a progress listener, and each callback updates only the first
 * unfinished axis, in the order X, then Y, then Z, posting view changes to the UI thread. A posted
 * runnable sets an axis's end flag when its reading equals 60, and the listener reads that flag on
 * later callbacks to move to the next axis. After Z ends, calibration stops, the listener is
 * cleared and the button text becomes OK; the click handler compares that text to choose between a
 * confirm dialog and leaving the screen.
 */
package com.zenrino.marlin.Fragment.DeviceFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.R;
import com.zenrino.platysensmarlin.Marlin;

public class CalDeviceProgressFragment extends Fragment {

    public static final int id = 15;

    private TextView header;

    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String DEVICE_OBJECT = "device_object";

    private AnimationDrawable animationDrawable;
    private ImageView  gif_image;
    /**
     * Axis codes shared by showing_gif and change_gif; showing_gif starts at 0, which matches none
     * of them.
     */
    private static final int X_AXIS = 1;
    private static final int Y_AXIS = 2;
    private static final int Z_AXIS = 3;
    private int showing_gif = 0;

    private TextView x_tv;
    private TextView y_tv;
    private TextView z_tv;
    private ProgressBar progressBarX;
    private ProgressBar progressBarY;
    private ProgressBar progressBarZ;

    private Marlin object;
    private Button bn;

    /**
     * These flags are set inside UI-thread runnables but read in onProgress, so an axis switch
     * happens on the first callback after the runnable that saw 60 has run.
     */
    private boolean xAxisCalEnd;
    private boolean yAxisCalEnd;
    private boolean zAxisCalEnd;

    /**
     * Use this factory rather than the bare constructor, because object is dereferenced in
     * onCreateView and onDetach with no null check.
     */
    public static CalDeviceProgressFragment newInstance (Marlin obj) {
        CalDeviceProgressFragment fragment = new CalDeviceProgressFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEVICE_OBJECT, obj);
        fragment.setArguments(args);
        return fragment;
    }

    public CalDeviceProgressFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            object = (Marlin) getArguments().getParcelable(DEVICE_OBJECT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.e("CalDeviceFragment", "onCreateView");

        View v = inflater.inflate(R.layout.fragment_cal_device_progress, container, false);

        progressBarX = v.findViewById(R.id.cal_x_progressBar);
        progressBarY = v.findViewById(R.id.cal_y_progressBar);
        progressBarZ = v.findViewById(R.id.cal_z_progressBar);
        x_tv = v.findViewById(R.id.cal_x_percentage);
        y_tv = v.findViewById(R.id.cal_y_percentage);
        z_tv = v.findViewById(R.id.cal_z_percentage);

        gif_image = v.findViewById(R.id.gif_image);
        // The screen opens on the X animation, and showing_gif records it so the first Y-phase
        // callback knows to swap images.
        gif_image.setImageResource(R.drawable.anim_x);
        showing_gif = X_AXIS;

        // The cast needs the drawable resource to be an AnimationDrawable.
        animationDrawable = (AnimationDrawable) gif_image.getDrawable();
        animationDrawable.start();

        /* Do calibration */
        object.calibrateSensorsStart();
        // Each reading runs from 0 to 60 and is shown as a whole percentage, for example x = 30
        // gives 30 / 60 * 100 = 50%.
        object.setCalibrationProgressListener(new Marlin.CalibrationProgressListener() {
            @Override
            public void onProgress(final int x, final int y, final int z) {

                // Nested checks pick the phase: X until its flag is set, then Y, then Z, and after
                // Z the teardown branch.
                if(xAxisCalEnd) {
                    if (yAxisCalEnd) {
                        if (showing_gif != Z_AXIS) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    change_gif(Z_AXIS);
                                }
                            });
                            // This is set on the callback thread before the posted swap runs, so
                            // later callbacks in the same phase do not queue the swap again.
                            showing_gif = Z_AXIS;
                        }

                        if (zAxisCalEnd) {
                            // Calibration is stopped and the listener cleared from inside the
                            // callback, so no further progress calls arrive once every axis is
                            // done.
                            object.calibrateSensorsStop();
                            object.setCalibrationProgressListener(null);

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    gif_stop(Z_AXIS);
                                    // Setting the text to OK changes what the button does, because
                                    // the click handler branches on this text.
                                    bn.setText(getString(R.string.OK));
                                    header.setBackgroundResource(R.color.cal_complete_bg);
                                    header.setText(getResources().getString(R.string.cal_complete));
                                }
                            });

                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBarZ.setProgress(z);
                                    // The division is done in float and then truncated, so z = 59
                                    // gives 98.33 and shows 98%; only a reading of exactly 60 ends
                                    // the phase.
                                    z_tv.setText((int) (z / 60f * 100) + "%");
                                    if (z == 60) {    /* End of z axis calibration*/
                                        zAxisCalEnd = true;
                                    }
                                }
                            });
                        }
                    } else {
                        if (showing_gif != Y_AXIS) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    change_gif(Y_AXIS);
                                }
                            });
                            showing_gif = Y_AXIS;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                progressBarY.setProgress(y);
                                y_tv.setText((int) (y / 60f * 100) + "%");
                                if (y == 60) {    /* End of y axis calibration*/
                                    yAxisCalEnd = true;
                                }
                            }
                        });
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progressBarX.setProgress(x);
                            x_tv.setText((int) (x / 60f * 100) + "%");
                            if (x == 60) {    /* End of x axis calibration*/
                                xAxisCalEnd = true;
                            }
                        }
                    });
                }
            }
        });

        /*For indicate the status of the three sensors calibration*/
        xAxisCalEnd = false;
        yAxisCalEnd = false;
        zAxisCalEnd = false;

        bn = v.findViewById(R.id.cal_op_bn);

        bn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Button b = (Button) v;
                // The current label selects the action: cancel asks for confirmation, OK leaves at
                // once, and any other text does nothing.
                if (b.getText().toString().equals(getString(R.string.cancel_bn))) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                    builder2.setMessage(getString(R.string.cal_not_done_msg));
                    builder2.setCancelable(true);

                    builder2.setPositiveButton(
                            getString(R.string.Yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Confirming stops calibration and clears the listener before
                                    // popping, so no progress call posts to views that are being
                                    // removed.
                                    object.calibrateSensorsStop();
                                    object.setCalibrationProgressListener(null);
                                    getFragmentManager().popBackStackImmediate();
                                    dialog.cancel();
                                }
                            });
                    builder2.setNegativeButton(
                            getString(R.string.No),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert2 = builder2.create();
                    alert2.show();
                } else if (b.getText().toString().equals(getString(R.string.OK))) {
                    // OK is only set after calibration has stopped and the listener has been
                    // cleared, so this branch only needs to pop the back stack.
                    getFragmentManager().popBackStackImmediate();
                }
            }
        });

        // Header is only touched by the completion runnable, which runs after this assignment has
        // finished.
        header = v.findViewById(R.id.cal_header);
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Stop and clear the listener so no progress call reaches a detached fragment.
        object.calibrateSensorsStop();
        object.setCalibrationProgressListener(null);
        super.onDetach();
    }

    /**
     * Any axis code other than the three constants falls back to the X animation.
     */
    private void change_gif(int axis) {
        switch (axis){
            case X_AXIS:
                gif_image.setImageResource(R.drawable.anim_x);
                break;
            case Y_AXIS:
                gif_image.setImageResource(R.drawable.anim_y);
                break;
            case Z_AXIS:
                gif_image.setImageResource(R.drawable.anim_z);
                break;
            default:
                gif_image.setImageResource(R.drawable.anim_x);
                break;
        }
        // setImageResource replaces the drawable, so the new AnimationDrawable is fetched again;
        // gif_stop acts on whichever animation this field holds last.
        animationDrawable = (AnimationDrawable) gif_image.getDrawable();
        animationDrawable.start();
    }

    /**
     * The axis argument is not read, and the stop applies to the animation set last by
     * onCreateView or change_gif.
     */
    private void gif_stop(int axis) {
        animationDrawable.stop();
    }

}
