/*
 * Lists the shared courses the signed-in user has published to a DynamoDB table, and lets the user
 * open a course's route on a map or delete the course. The fragment is its own coroutine scope on
 * the main dispatcher, tied to masterJob. onCreateView starts loadAwsData, which scans the table
 * on the IO dispatcher, filtered by the cached user email, then swaps in the new list and
 * refreshes the adapter. Each row's icon opens a context menu: View turns the waypoints into
 * Points and pushes a map fragment, and Delete removes the record remotely and then locally.
 * onStop cancels every child of masterJob, and onStart relaunches a load whose job was cancelled.
 */
package com.zenrino.marlin.Fragment.Home.OWMode

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedScanList
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.zenrino.marlin.R
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment_cn
import com.zenrino.marlin.Object.Settings.UserSetting
import com.zenrino.marlin.SystemHelper.SystemHelper
import com.zenrino.marlin.SystemHelper.alert
import com.zenrino.platysensaws.mobile.AWSMobileClient
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable
import com.zenrino.platysensmarlin.OpCodeItems.LatLong
import com.zenrino.platysensmarlin.OpCodeItems.Point

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class PublishedCourseFragment : Fragment(), CoroutineScope {
    companion object {
        /**
         * These item IDs are paired with this fragment's hashCode as the group ID, so
         * onContextItemSelected only handles items this fragment added.
         */
        const val MENU_ITEM_ID_VIEW = 0
        const val MENU_ITEM_ID_DELETE = 1

        @JvmStatic
        fun newInstance(): PublishedCourseFragment {
            return PublishedCourseFragment().apply {
                // The bundle is empty, so the param1 and param2 reads in onCreate find nothing and
                // both fields stay null.
                arguments = Bundle().apply { }
            }
        }
    }

    private var param1 : String? = null
    private var param2 : String? = null

    private var rootView: View? = null
    private var listView: ListView? = null
    /**
     * Reading coroutineContext, and so any launch, before onCreate assigns this throws
     * UninitializedPropertyAccessException.
     */
    lateinit var masterJob: Job

    // Variables declared for AWS cloud services
    private var loadAwsDataJob: Job? = null
    private var sharedCourses = ArrayList<MarlinShareCourseTable>()

    /**
     * Main plus masterJob means launched coroutines run on the UI thread and share one parent,
     * which onStop cancels.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + masterJob

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
        setHasOptionsMenu(true)
        masterJob = Job()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_published_course, container, false)

        // Updating UI
        listView = rootView?.findViewById(R.id.course_list)
        // Every adapter call reads the sharedCourses field, so replacing the list and calling
        // notifyDataSetChanged is enough to refresh the rows.
        listView?.adapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return sharedCourses.size
            }

            override fun getItem(position: Int): MarlinShareCourseTable {
                return sharedCourses[position]
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // A recycled row view is reused and rebound; otherwise a new one is inflated.
                val view = convertView ?: inflater.inflate(R.layout.course_item, null)
                // Once the fragment is detached, the row is returned without being filled in.
                val ctx = activity ?: return view

                val nameTextView = view.findViewById<TextView>(R.id.course_list_name)
                val distanceTextView = view.findViewById<TextView>(R.id.course_list_distance)
                val menuButton = view.findViewById<ImageView>(R.id.course_selected_icon)

                // Course name
                nameTextView.text = getItem(position).title

                // Total course distance
                val total_distance = getItem(position).distance
                val distance_str = SystemHelper.distance_str_meter(ctx, total_distance)
                distanceTextView.text = distance_str

                // Context menu button visual
                val menuBtnIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_more)
                menuButton.setImageDrawable(menuBtnIcon)
                menuButton.alpha = 0.7F
                // Open the context menu when button is clicked
                menuButton.setOnClickListener { v ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        v?.showContextMenu(v.x, v.y)
                    } else {
                        v?.showContextMenu()
                    }
                }

                return view
            }
        }
        // Registering the list lets showContextMenu from a row's button reach the ListView, which
        // supplies AdapterContextMenuInfo with that row's position.
        listView?.let { registerForContextMenu(it) }

        // Start to gather data
        loadAwsDataJob = launch {
            loadAwsData()
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // A load cancelled in onStop is started again once the fragment is visible.
        if (loadAwsDataJob?.isCancelled == true) {
            loadAwsDataJob = launch {
                loadAwsData()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancelling stops pending AWS work once the fragment is no longer visible. masterJob is
        // only recreated in onCreate; a cancelled initial load is restarted in onStart.
        masterJob.cancelChildren()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing removes any options items already in the menu, so this screen adds none.
        menu.clear()
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        // view course
        menu.add(this.hashCode(), MENU_ITEM_ID_VIEW, Menu.NONE, getString(R.string.View))
        // delete
        menu.add(this.hashCode(), MENU_ITEM_ID_DELETE, Menu.NONE + 1, getString(R.string.Delete))
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Items from other fragments' context menus fall through to super unchanged.
        if (item.groupId == this.hashCode()) {
            val menuInfo = item.menuInfo as AdapterView.AdapterContextMenuInfo
            val position = menuInfo.position
            // The row position indexes sharedCourses directly, because getItem uses the same list
            // and order.
            val course = sharedCourses[position]

            when (item.itemId) {
                MENU_ITEM_ID_VIEW -> {
                    // convert the waypoints to path points
                    val raw_path = arrayListOf<Point>()
                    // A waypoint missing Lat or Lng is skipped, but i still advances and becomes
                    // the third Point argument. For example, waypoints A, B without Lng, and C
                    // give two Points carrying 0 and 2.
                    for (i in 0 until course.waypoints.size) {
                        val point = course.waypoints[i]
                        val latitude = point["Lat"]
                        val longitude = point["Lng"]

                        if (latitude != null && longitude != null) {
                            raw_path.add(Point(LatLong(latitude, longitude), 0, i, 0))
                        }
                    }
                    activity?.apply {
                        // show the map
                        supportFragmentManager.beginTransaction().apply {
                            setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            // The user setting picks which map fragment class shows the route,
                            // both drawn in blue.
                            val openWorkoutMapFragment: Fragment? = if (UserSetting(activity).isUseAutoNaviMap) OpenWorkoutMapFragment_cn.newInstanceWithRawPath(raw_path, Color.BLUE)
                                else OpenWorkoutMapFragment.newInstanceWithRawPath(raw_path, Color.BLUE)
                            // Add the Fragment to the layout and add transaction to backStack.
                            // Passed-in fragment can be null
                            add(R.id.content_frame, openWorkoutMapFragment ?: OpenWorkoutMapFragment.newInstanceWithRawPath(raw_path, Color.BLUE))
                            // The back stack entry lets Back remove the map and return to this
                            // list.
                            addToBackStack("large map")
                            // Commit and notify the manager all changed
                            commit()
                            // This runs the committed transaction at once instead of waiting for
                            // the next main-loop pass.
                            supportFragmentManager.executePendingTransactions()
                        }
                    }
                }
                MENU_ITEM_ID_DELETE -> {
                    // The progress bar is hidden at the end of the coroutine on both the success
                    // and the error path.
                    showProgress(true)
                    // Update the data to AWS after user unsubscribe the course element
                    launch {
                        try {
                            // The remote delete runs off the main thread; the coroutine resumes on
                            // Main afterwards.
                            withContext(Dispatchers.Default) {
                                val awsMobileClient: AWSMobileClient = AWSMobileClient.defaultMobileClient()
                                val mapper: DynamoDBMapper = awsMobileClient.dynamoDBMapper
                                // remove from AWS database
                                mapper.delete(course)
                            }
                            // Reached only if the remote delete did not throw, so the local list
                            // is changed only after the server accepted the delete.
                            Log.d(this.javaClass.simpleName, "course unpublished")
                            // remove from local list
                            sharedCourses.remove(course)
                            (listView?.adapter as? BaseAdapter)?.notifyDataSetChanged()
                        } catch (e: Exception) {
                            // handle exception
                            Log.d(this.javaClass.simpleName, e.localizedMessage ?: "")
                            alert(getString(R.string.Error), getString(R.string.please_check_internet), getString(R.string.OK))
                        }
                        showProgress(false)
                    }
                }
            }
        }

        return super.onContextItemSelected(item)
    }

    /**
     * Runs on the main dispatcher and moves only the scan to IO, so the list and view updates
     * happen on the UI thread.
     */
    private suspend fun loadAwsData() {
        showProgress(true)

        val loadedCourses = ArrayList<MarlinShareCourseTable>()
        // Get the user email
        val user_email = UserSetting(activity).cacheUserEmail
        // filtering by owner
        val query = DynamoDBScanExpression()
        // Keeps only items whose ShareCourseID starts with the user's email, which is how courses
        // are matched to their owner.
        query.filterExpression = "begins_with(ShareCourseID, :uid)"
        val valueMap = mapOf(":uid" to AttributeValue().withS(user_email))
        query.expressionAttributeValues = valueMap
        val fetchedCourses = try { withContext(Dispatchers.IO) {
            val awsMobileClient: AWSMobileClient = AWSMobileClient.defaultMobileClient()
            val mapper: DynamoDBMapper = awsMobileClient.dynamoDBMapper
            // Scan the share course table
            val result: PaginatedScanList<MarlinShareCourseTable> = mapper.scan(MarlinShareCourseTable::class.java, query)
            // A PaginatedScanList loads pages lazily; copying it here fetches every page on the IO
            // thread rather than later, during adapter reads on the main thread.
            result.toList()
        } } catch (e: CancellationException) {
            // Cancellation is rethrown so a stop is not reported as a network error, and the job
            // ends cancelled, which lets onStart restart it.
            throw e
        } catch (e: Exception) {
            // On any other failure the previous list is left as it is, an alert is shown and the
            // progress bar is hidden.
            Log.d(this.javaClass.simpleName, e.localizedMessage ?: "")
            alert(getString(R.string.Error), getString(R.string.please_check_internet), getString(R.string.OK))
            showProgress(false)
            return
        }
        loadedCourses.addAll(fetchedCourses)

        // The field is replaced rather than cleared and refilled, so the adapter never sees a
        // half-filled list.
        sharedCourses = loadedCourses
        (listView?.adapter as? BaseAdapter)?.notifyDataSetChanged()

        showProgress(false)
    }

    private fun showProgress(show: Boolean) {
        // The bar is looked up on each call, so nothing happens when rootView or the bar is
        // absent.
        val progressBar = rootView?.findViewById<View>(R.id.progressBar)
        if (show) {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }
}
