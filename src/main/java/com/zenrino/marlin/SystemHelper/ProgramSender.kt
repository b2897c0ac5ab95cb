/*
 * Uploads a swim program to a Marlin device as a timed series of packets. The start packet goes
 * out at once; each set, step and step extension is then posted to the Handler 100 ms after the
 * one before, and the end packet comes last. One counter, ms, sets the delay of every post, so
 * packets are delivered in the same order as the loops visit them. An optional timeout is armed 5
 * s after the end packet is scheduled. It is cancelled when the device reports completion, and
 * that report is then passed on to success.
 */
package com.zenrino.marlin.SystemHelper

import com.zenrino.marlin.Object.Programs.OWStep
import com.zenrino.marlin.Object.Programs.Program
import com.zenrino.marlin.Object.Programs.Set
import com.zenrino.platysensmarlin.Marlin

class ProgramSender {
    companion object {
        @JvmStatic
        val TAG = ProgramSender::class.java.simpleName

        @JvmStatic
        fun sendProgram(
                mMarlin: Marlin,
                program: Program,
                length: Double,
                mHandler: android.os.Handler,
                success: Marlin.SetProgramCompleteListener,
                timeout: Runnable?,
                completion: Runnable
        ) {
            // Counts scheduled packets. Each packet is posted at ms * 100 milliseconds, so adding
            // one before every post spaces the packets 100 ms apart.
            var ms = 0
            android.util.Log.d("ProgramSender", "sendProgram" + program + " " + program.getId() + " " + program.getLastEditTime())
            var limitCount = 10

            mMarlin.uploadProgramStart (program.toStartByteFormat(mMarlin.getFWVersionValue()))


            if(program.getSets().size != 0) {
                // Only sets with an index below limitCount are sent, and later sets are skipped
                // without notice. A firmware value of 133635 or more raises the limit from 10 to
                // 20.
                if (mMarlin.getFWVersionValue() >= 133635) {
                    limitCount = 20
                }
                for (i in 0 until program.getSets().size) {
                    if (i < limitCount) {
                        val s = program.getSets()[i]
                        ms += 1
                        val set = Set(s)
                        android.util.Log.e(TAG, "Set idx = " + set.setIndex)

                        // set is a new val on each iteration, so each delayed lambda sends its own
                        // set and not the last one.
                        mHandler.postDelayed({
                            mMarlin.uploadProgramSet(set.toByteFormat())
                            android.util.Log.e(TAG, "Set to byte: " + set.toByteFormat().joinToString(" "))
                        }, (ms * 100).toLong())

                        // For a pool program with one set of two steps, where the first step has
                        // 10 step-plus entries, the schedule is: set at 100 ms, step at 200, plus
                        // at 300, plus-plus at 400, second step at 500, end at 600, timeout at
                        // 5600. Steps of any other program type still advance ms but post nothing,
                        // which leaves a 100 ms gap.
                        for ((stepIndex, s1) in set.steps.withIndex()) {
                            ms += 1
                            if (program.getType() == Program.TYPE_POOL) {
                                val step = com.zenrino.marlin.Object.Programs.Step(s1)
                                android.util.Log.e(TAG, "step idx = " + step.step_index)

                                // Adjusts the step to the pool length before it is serialized, and
                                // the same length is passed to toByteArray.
                                step.tidyDistanceAndLapCountWithLengthValue(length)
                                mHandler.postDelayed({
                                    mMarlin.uploadProgramStep(step.toByteArray(mMarlin.getFWVersionValue(), length))
                                    android.util.Log.e(TAG, "Step to byte: " + java.util.Arrays.toString(step.toByteArray(mMarlin.getFWVersionValue(), length)))
                                }, (ms * 100).toLong())

                                // A step with more than 8 plus entries gets both extension
                                // packets, while one with 1 to 8 gets only the first.
                                if (step.getStep_plus_num() > 0) {
                                    ms += 1
                                    mHandler.postDelayed({
                                        mMarlin.uploadProgramStepPlus(step.stepsPlusToByteArray())
                                        android.util.Log.e(TAG, "Step plus to byte: " + java.util.Arrays.toString(step.stepsPlusToByteArray()))
                                    }, (ms * 100).toLong())
                                }

                                if (step.getStep_plus_num() > 8) {
                                    ms += 1
                                    mHandler.postDelayed({
                                        mMarlin.uploadProgramStepPlusPlus(step.stepsPlusPlusToByteArray())
                                        android.util.Log.e(TAG, "Step plus plus to byte: " + java.util.Arrays.toString(step.stepsPlusPlusToByteArray()))
                                    }, (ms * 100).toLong())
                                }
                            }else if(program.getType() == Program.TYPE_OPEN){
                                // Open-water steps are numbered from 1 in their packet, based on
                                // their position within the set.
                                val step = OWStep.fromJSON(s1)
                                mHandler.postDelayed({
                                    mMarlin.uploadProgramStep(step.toByteArray(stepIndex+1))
                                }, (ms * 100).toLong())
                            }
                        }
                    }
                }
            }




            ms += 1

            // completion runs right after uploadProgramEnd is called and does not wait for the
            // device's completion callback.
            val r = Runnable {
                mMarlin.uploadProgramEnd(
                        program.toEndByteFormat(mMarlin.getFWVersionValue()),
                        object : Marlin.SetProgramCompleteListener {
                            override fun onSetProgramComplete() {
                                if(timeout != null){
                                    mHandler.removeCallbacks(timeout)
                                }
                                success.onSetProgramComplete()
                            }
                        })
                completion.run()
            }

            mHandler.postDelayed(r, (ms * 100).toLong())
            // If the end callback never arrives, timeout runs 5000 ms after the end packet was
            // posted.
            if(timeout != null) mHandler.postDelayed(timeout, ((ms * 100)+5000).toLong())

        }
    }
}
