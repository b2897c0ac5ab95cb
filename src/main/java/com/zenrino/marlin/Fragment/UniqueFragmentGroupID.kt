/*
 * Names fragment groups as bare constants, with no fields, values or behavior of their own.
 */
package com.zenrino.marlin.Fragment

enum class UniqueFragmentGroupID {
    ShareCourseFragment,
    OpenWorkoutListFragment,
    NewProgramFragment,
    OpenWorkoutHistoryFragment,
    PoolWorkoutHistoryFragment,
    WorkoutHistoryFragment,
    ProgramsFragmentPool,
    ProgramsFragmentOpen,
    SwimClubSettingFragment,
}
