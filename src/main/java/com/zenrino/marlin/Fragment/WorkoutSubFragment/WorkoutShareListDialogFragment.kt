/*
 * Shows a bottom sheet with a four-column grid of icons, one for each external sports service the
 * user has linked, and uploads one pool or open-water workout to whichever service is tapped.
 * newInstance stores the mode and the workout in the arguments, and onCreate reads them back into
 * one of the two workout fields. onViewCreated builds a list of ConnectPlatform entries from
 * UserSetting and hands it to WorkoutShareAdapter. A tap runs that entry's click listener, which
 * shows the progress bar and starts the upload. One shared UploaderListener hides the progress bar
 * and closes the sheet when an uploader reports completion.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zenrino.marlin.ExtSportsApp.EndomondoUploader
import com.zenrino.marlin.ExtSportsApp.GenericExtSportsAppUploader
import com.zenrino.marlin.ExtSportsApp.IExtSportsAppUploader
import com.zenrino.marlin.ExtSportsApp.SporttracksUploader
import com.zenrino.marlin.ExtSportsApp.StravaUploader
import com.zenrino.marlin.ExtSportsApp.SwimdotcomUploader
import com.zenrino.marlin.ExtSportsApp.TrainingPeaksUploader
import com.zenrino.marlin.ExtSportsApp.UploaderListener
import com.zenrino.marlin.Object.Settings.UserSetting
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout
import com.zenrino.marlin.Object.Workout.PoolWorkout
import com.zenrino.marlin.R
import com.zenrino.marlin.SystemHelper.SystemHelper

/**
 *
 * A fragment that shows a list of items as a modal bottom sheet.
 *
 */
class WorkoutShareListDialogFragment : BottomSheetDialogFragment() {

    /**
     * Decides which workout field is filled and which upload method the click handlers call. Falls
     * back to POOL when no mode argument was given.
     */
    private var mode: String = POOL
    private var poolWorkout: PoolWorkout? = null
    private var openWaterWorkout: OpenWaterWorkout? = null

    /**
     * Created only in onViewCreated and null before then. The fallback uploaders and the
     * GARMINCONNECT listener reach it through ?. calls, so they do nothing while it is null.
     */
    private var mGenericExtSportsAppUploader: GenericExtSportsAppUploader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance only ever writes POOL or OPEN. Any other string leaves both workout fields
        // null.
        mode = (arguments?.getString(ARG_MODE) ?: POOL)
        if (mode == POOL) {
            poolWorkout = arguments?.getParcelable(ARG_WORKOUT)
        } else if (mode == OPEN) {
            openWaterWorkout = arguments?.getParcelable(ARG_WORKOUT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This layout must contain the list, text and progress_bar views, because the code below
        // and showProgressbar look them up by id.
        return inflater.inflate(R.layout.fragment_workoutshare_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerview = requireView().findViewById<RecyclerView>(R.id.list)

        // Set the layout manager
        with(recyclerview) {
            // Sets four icons per row; for example, seven linked services fill one row of four and
            // a second row of three.
            layoutManager = GridLayoutManager(this@WorkoutShareListDialogFragment.context, 4)
        }

        // Without a context nothing is built, so the grid gets no adapter and the fallback text is
        // not shown either.
        context?.let {
            val userSetting = UserSetting(it)
            // The same listener instance goes to every dedicated uploader and to the generic one,
            // so completion from any of them hides the progress bar and dismisses the sheet.
            val iExtSportsAppUploader = object : UploaderListener {
                override fun uploaderComplete() {
                    showProgressbar(false)
                    dismiss()
                }
            }
            mGenericExtSportsAppUploader = GenericExtSportsAppUploader(iExtSportsAppUploader)

            // The order of the add calls below is the order of the icons in the grid.
            val platforms = ArrayList<ConnectPlatform>()
            if (userSetting.accountStrava != null) {
                platforms.add(
                    ConnectPlatform(
                        STRAVA,
                        ContextCompat.getDrawable(it, R.drawable.share_app_icon_strava),
                        StravaUploader(iExtSportsAppUploader),
                        null
                    )
                )
            }
            // Both a linked account and a sync flag that is exactly true are required; a null flag
            // counts as off.
            if (userSetting.accountTrainingPeaks != null && userSetting.cacheUserTrainingPeaksSyncWorkouts == true) {
                platforms.add(
                    ConnectPlatform(
                        TRAININGPEAKS,
                        ContextCompat.getDrawable(it, R.drawable.share_app_icon_trainingpeaks),
                        TrainingPeaksUploader(iExtSportsAppUploader),
                        null
                    )
                )
            }
            if (userSetting.accountEndomondo != null) {
                platforms.add(
                    ConnectPlatform(
                        ENDOMONDO,
                        ContextCompat.getDrawable(it, R.drawable.share_app_icon_endomondo),
                        EndomondoUploader(iExtSportsAppUploader),
                        null
                    )
                )
            }
            // Offered only for pool workouts, so this icon never appears in OPEN mode.
            if (mode == POOL && userSetting.accountSwimdotcom != null) {
                platforms.add(
                    ConnectPlatform(
                        SWIMDOTCOM,
                        ContextCompat.getDrawable(it, R.drawable.share_app_icon_swimdotcom),
                        SwimdotcomUploader(iExtSportsAppUploader),
                        null
                    )
                )
            }
            if (userSetting.accountSporttracks != null) {
                platforms.add(
                    ConnectPlatform(
                        SPORTTRACKS,
                        ContextCompat.getDrawable(it, R.drawable.share_app_icon_sporttracks),
                        SporttracksUploader(iExtSportsAppUploader),
                        null
                    )
                )
            }
            // Passes no dedicated uploader, so ConnectPlatform substitutes the generic uploader
            // and targets it by the TWOPEAK name.
            if (userSetting.accountTwoPeak != null) {
                platforms.add(
                    ConnectPlatform(
                        TWOPEAK,
                        ContextCompat.getDrawable(it, R.drawable.share_app_icon_2peak),
                        null,
                        null
                    )
                )
            }
            // This entry supplies its own click listener, which replaces the default one and never
            // goes through the uploader property. It calls the five-argument generic upload with
            // the stored username and password as extra data.
            if (userSetting.cacheGarminUsername != null && userSetting.cacheGarminPassword != null) {
                platforms.add(
                    ConnectPlatform(
                        GARMINCONNECT,
                        ContextCompat.getDrawable(it, R.drawable.share_app_icon_garmin),
                        null,
                        View.OnClickListener { _ ->
                            showProgressbar(true)

                            val postData = HashMap<String, String>()
                            postData["username"] = userSetting.cacheGarminUsername
                            postData["password"] = userSetting.cacheGarminPassword
                            // The string built here is passed as the last argument of the generic
                            // upload below.
                            val postDataStr = SystemHelper.map2PostDataString(postData)

                            if (mode == POOL) {
                                mGenericExtSportsAppUploader?.uploadPoolWorkout(
                                    it,
                                    GARMINCONNECT,
                                    poolWorkout,
                                    true,
                                    postDataStr
                                )
                            } else if (mode == OPEN) {
                                mGenericExtSportsAppUploader?.uploadOWWorkout(
                                    it,
                                    GARMINCONNECT,
                                    openWaterWorkout,
                                    true,
                                    postDataStr
                                )
                            }
                        }
                    )
                )
            }


            // With no linked services the grid is hidden and the text view is shown instead, and
            // no adapter is attached.
            if (platforms.isEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.list).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.text).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.list).adapter =
                    WorkoutShareAdapter(platforms)
            }

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFragment?.let {
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Pairs a service name and icon with the upload to run and the tap action. It is inner so that
     * its fallbacks can read the fragment's mode, workouts and generic uploader at tap time.
     */
    inner class ConnectPlatform(
        val serviceProvider: String,
        val icon: Drawable?,
        uploader: IExtSportsAppUploader?,
        onClickListener: View.OnClickListener?
    ) {
        // Without a dedicated uploader, fall back to the generic upload for this service
        var uploader: IExtSportsAppUploader = uploader ?: object : IExtSportsAppUploader {
            override fun uploadPoolWorkout(
                mContext: Context,
                poolWorkout: PoolWorkout,
                showOkDiag: Boolean
            ) {
                // Targets the generic uploader by serviceProvider and always passes true as the
                // last argument, whatever showOkDiag holds.
                mGenericExtSportsAppUploader?.uploadPoolWorkout(
                    mContext,
                    serviceProvider,
                    poolWorkout,
                    true
                )
            }

            override fun uploadOWWorkout(
                mContext: Context,
                openWaterWorkout: OpenWaterWorkout,
                showOkDiag: Boolean
            ) {
                mGenericExtSportsAppUploader?.uploadOWWorkout(
                    mContext,
                    serviceProvider,
                    openWaterWorkout,
                    true
                )
            }
        }
        /**
         * The default tap action: show the progress bar, then upload the workout that matches the
         * current mode. A listener passed to the constructor replaces this whole object.
         */
        var onClickListener: View.OnClickListener = onClickListener ?: object : View.OnClickListener {
            override fun onClick(view: View?) {
                showProgressbar(true)

                if (mode == POOL) {
                    // The qualified this is needed here. Inside this initializer a plain uploader
                    // would resolve to the nullable constructor parameter, not to the property
                    // that holds the fallback.
                    this@ConnectPlatform.uploader.uploadPoolWorkout(
                        context,
                        poolWorkout,
                        true
                    )
                } else if (mode == OPEN) {
                    this@ConnectPlatform.uploader.uploadOWWorkout(
                        context,
                        openWaterWorkout,
                        true
                    )
                }
            }
        }
    }

    /**
     * Binds only the icon for each position. Taps are handled in the ViewHolder, not in
     * onBindViewHolder.
     */
    private inner class WorkoutShareAdapter(
        private val platforms: ArrayList<ConnectPlatform>
    ) : RecyclerView.Adapter<WorkoutShareAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // getDrawable may return null, in which case the button shows no image.
            holder.icon.setImageDrawable(platforms[position].icon)
        }

        override fun getItemCount(): Int {
            return platforms.size
        }

        /**
         * Declared inner so that the click handler can read the adapter's platforms list.
         */
        inner class ViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_workoutshare_list_dialog_item, parent, false)) {

            internal val icon: ImageButton = itemView.findViewById(R.id.icon) as ImageButton

            init {

                // Set once per holder rather than on every bind. The platform is looked up by
                // adapterPosition at tap time, so a recycled holder triggers whichever platform it
                // currently shows.
                icon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val platform = platforms[adapterPosition]
                        platform.onClickListener?.onClick(view)
                    }
                })
            }
        }
    }

    /**
     * Swaps the grid for the spinner when show is true, so no further icons can be tapped during
     * an upload. The shared UploaderListener calls it with false just before dismiss.
     */
    fun showProgressbar(show : Boolean) {
        requireView().findViewById<RecyclerView>(R.id.list)?.visibility = if (show) View.GONE else View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progress_bar)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {

        /**
         * Bundle keys written by both newInstance overloads and read back in onCreate.
         */
        private const val ARG_MODE = "arg_mode"
        private const val ARG_WORKOUT = "arg_workout"

        /**
         * The only two mode values; each one selects which workout field and which upload method
         * are used.
         */
        private const val POOL = "pool"
        private const val OPEN = "open"

        /**
         * Stored as serviceProvider in each entry. For TWOPEAK and GARMINCONNECT, they are also
         * the target name handed to the generic uploader.
         */
        private const val STRAVA = "Strava"
        private const val TRAININGPEAKS = "Training Peaks"
        private const val ENDOMONDO = "Endomondo"
        private const val SWIMDOTCOM = "swim.com"
        private const val SPORTTRACKS = "Sporttracks"
        private const val TWOPEAK = "2PEAK"
        private const val GARMINCONNECT = "Garmin Connect"


        /**
         * The workout travels in the arguments, so it is still available when the system recreates
         * the fragment through its no-argument constructor.
         */
        fun newInstance(poolworkout: PoolWorkout): WorkoutShareListDialogFragment {
            val fragment = WorkoutShareListDialogFragment()

            val b = Bundle()
            b.putString(ARG_MODE, POOL)
            b.putParcelable(ARG_WORKOUT, poolworkout)
            fragment.arguments = b
            return fragment
        }

        /**
         * Same as the pool overload, but with mode OPEN, so the open-water field and upload method
         * are used and the SWIMDOTCOM entry is left out.
         */
        fun newInstance(openWaterWorkout: OpenWaterWorkout): WorkoutShareListDialogFragment {
            val fragment = WorkoutShareListDialogFragment()

            val b = Bundle()
            b.putString(ARG_MODE, OPEN)
            b.putParcelable(ARG_WORKOUT, openWaterWorkout)
            fragment.arguments = b
            return fragment
        }
    }
}
