/*
 * Shows program lists on two swipeable pages, pool on page 0 and open water on page 1, with a tab
 * strip linked to the pager. The adapter builds each page's ProgramsFragment and stores it back in
 * this fragment so list refreshes can reach it, with a tag lookup as fallback. Adding or editing a
 * program goes through the host activity's program controller, then pushes an editor onto the
 * parent back stack. A back stack listener re-enables the drawer and refreshes the visible list
 * once that stack is empty again. Views are bound in onViewCreated, so setTabColor and the
 * listener rely on it having run.
 */
package com.zenrino.marlin.Fragment.Home

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zenrino.marlin.Activity.DrawerLocker
import com.zenrino.marlin.Activity.MainActivity
import com.zenrino.marlin.Fragment.Home.PLMode.ProgramsFragment
import com.zenrino.marlin.Object.Programs.OWStep
import com.zenrino.marlin.Object.Programs.Program
import com.zenrino.marlin.R

/**
 * A simple [Fragment] subclass.
 * Use the [ProgramTabFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ProgramTabFragment : Fragment() {
    private lateinit var fragmentCollectionAdapter: FragmentCollectionAdapter
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout

    /**
     * Set by FragmentCollectionAdapter.createFragment; null until the pager has built that page.
     */
    var openFrag: ProgramsFragment? = null;
    var poolFrag: ProgramsFragment? = null;

    /**
     * An instance property; newInstance reaches it through the new fragment inside apply, and
     * onViewCreated reads the same key back.
     */
    private val ARG_START_TYPE = "arg_start_type";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var ow = OWStep.fromJSON("{\"lengthType\":\"Distance\",\"lengthValue\":200,\"mode\":\"OnTime\",\"onOrRestTime\":123,\"repetition\":1,\"reportInterval\":50,\"strokeRate\":80,\"style\":\"Freestyle\"}")
        var jstring = ow.toJSON()
        println("OWStep ${jstring}")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_program_tab, container, false)
    }

    /**
     * Pool colors when bPool is true, open-water colors otherwise; does nothing without a context,
     * and needs tabLayout already assigned.
     */
    fun setTabColor(bPool: Boolean) {
        context?.run {
            tabLayout.setTabIconTint(ContextCompat.getColorStateList(this,
                if (bPool) R.color.pool_mode_select_item else R.color.open_mode_select_item
            ))
            tabLayout.setTabTextColors(ContextCompat.getColorStateList(this,
                if (bPool) R.color.pool_mode_select_item else R.color.open_mode_select_item
            ))
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this,
                if (bPool) R.color.pool else R.color.open_water
            ))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fragmentCollectionAdapter = FragmentCollectionAdapter(this, this)
        viewPager = view.findViewById(R.id.view_pager)
        viewPager.adapter = fragmentCollectionAdapter

        //TabLayout
        tabLayout = view.findViewById(R.id.tab_layout)
        tabLayout.isInlineLabel = true;

        viewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // Only page 0 is pool, so any other page gets open-water colors.
                setTabColor(position == 0)
            }
        })

        // Colors start as pool to match page 0 before any page change is reported.
        setTabColor(true)

        val tabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            when (position) {
                0 -> {
                    tab.setIcon(R.drawable.button_pool_icon2)
                    tab.text = getString(R.string.pool_mode)
                }
                1 -> {
                    tab.setIcon(R.drawable.button_open_water_icon2)
                    tab.text = getString(R.string.open_water_mode)
                }
            }
            // first throws if the tab view has no AppCompatTextView child.
            val tab_item = tab.view.children.first { it is AppCompatTextView }
            val textSize = (tab_item as AppCompatTextView).textSize;
            // Text shrinks from its current size down to 8sp in 1sp steps; e.g. a 42px size at
            // scaledDensity 3 gives a 14sp maximum.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tab_item, 8, (textSize / resources.displayMetrics.scaledDensity).toInt(), 1, TypedValue.COMPLEX_UNIT_SP);
        }

        TabLayoutMediator(tabLayout, viewPager, tabConfigurationStrategy).attach()

        //select initial tab ---------------------------------------------------
        val selTabPos = arguments
            ?.let {
                // Values above 1 are clamped, so 5 selects page 1; a missing bundle or key gives
                // 0.
                it.getInt(this.ARG_START_TYPE, 0).coerceAtMost(1)
            } ?: 0

        tabLayout.selectTab(tabLayout.getTabAt(selTabPos), true)
        // Jumps to the page without a scroll animation, so opening on open water shows no swipe
        // from pool.
        viewPager.setCurrentItem(selTabPos, false)

        // the drawer is enabled only while no program view is on the back stack
        (activity as? DrawerLocker)?.setDrawerEnabled(fragmentManager?.backStackEntryCount == 0)
    }

    /**
     * 0 refreshes the pool list and 1 the open-water list; any other index does nothing. The
     * fallback tags follow FragmentStateAdapter's "f" plus item id naming, where the item id
     * equals the position here.
     */
    public fun refreshProgramUIList(nIdx: Int) {
        when (nIdx) {
            0 -> {
                (poolFrag ?: childFragmentManager.findFragmentByTag("f0") as? ProgramsFragment)?.refreshProgramsListUI()
            }
            1 -> {
                (openFrag ?: childFragmentManager.findFragmentByTag("f1") as? ProgramsFragment)?.refreshProgramsListUI()
            }
        }
    }

    /**
     * Acts only when the host is MainActivity with a non-null programController; the controller
     * creates the program before the editor is shown.
     */
    public fun addProgram(title: String?, stroke : Int) {
        (activity as? MainActivity)?.let { activity ->
            activity.programController?.let { controller ->
                controller.createNewProgram(title, stroke)

                presentNewProgramFragment()
            }
        }
    }

    /**
     * Same path as addProgram, except the controller is given an existing program to edit.
     */
    public fun editProgram(program: Program) {
        (activity as? MainActivity)?.let { activity ->
            activity.programController?.let { controller ->
                controller.setEditProgram(program);

                presentNewProgramFragment()
            }
        }
    }

    private fun presentNewProgramFragment() {
        var programFragment = EditProgramFragment.newInstance()

        programFragment?.let { fragment ->
            fragmentManager?.beginTransaction()
                ?.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                ?.add(R.id.content_frame, fragment)
                ?.addToBackStack(fragment::class.java.simpleName)
                ?.commit()

            // Runs the add at once, so the listener registered next is not called for this entry
            // and first reacts to a later change.
            fragmentManager?.executePendingTransactions()

            fragmentManager?.addOnBackStackChangedListener(onBackStackChangedListener)
        }
    }

    private val onBackStackChangedListener =
        object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                // bLocked is true when the back stack is empty, and that value is what enables the
                // drawer.
                var bLocked = fragmentManager?.backStackEntryCount == 0
                (activity as? DrawerLocker)?.setDrawerEnabled(bLocked)

                if (bLocked) {
                    refreshProgramUIList(viewPager.currentItem)

                    // Removed once the stack is empty, so each presentNewProgramFragment call
                    // registers it for one editor session.
                    fragmentManager?.removeOnBackStackChangedListener(this)
                }
            }
        }

    /**
     * Page fragment collection
     */
    class FragmentCollectionAdapter : FragmentStateAdapter {
        /**
         * The adapter writes each page fragment it creates into this fragment's poolFrag or
         * openFrag.
         */
        val tabFragment: ProgramTabFragment

        constructor(programTabFragment: ProgramTabFragment, fragment: Fragment) : super(fragment) {
            this.tabFragment = programTabFragment
        }
        constructor(programTabFragment: ProgramTabFragment, fm: FragmentManager, lifecycle: Lifecycle) : super(fm, lifecycle) {
            this.tabFragment = programTabFragment
        }

        override fun createFragment(position: Int): Fragment {
            // Outside MainActivity each page is an empty Fragment, and poolFrag and openFrag stay
            // unset.
            if (tabFragment.activity !is MainActivity) return Fragment()

            return when (position) {
                0 -> {
                    val frag = ProgramsFragment.newInstance(Program.TYPE_POOL)
                    tabFragment.poolFrag = frag
                    frag
                }
                1 -> {
                    val frag = ProgramsFragment.newInstance(Program.TYPE_OPEN)
                    tabFragment.openFrag = frag
                    frag
                }
                else -> Fragment()
            }
        }

        override fun getItemCount(): Int {
            // Fixed at two pages, matching the two tab cases and the clamp on the start tab.
            return 2
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(nStartType: Int) =
            ProgramTabFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_START_TYPE, nStartType)
                }
            }
    }
}
