/*
 * One fixed-size executor shared by all background work, created on the first getExecutor call.
 */
package com.garvabex.parents.base.executor

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 后台任务共用的线程池
 */
object ThreadPoolManager {
    private val pool: ExecutorService by lazy {
        // Pool size is the CPU count clamped to 2..4: 8 cores give 4 threads, and 1 core gives 2.
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceIn(2, 4))
    }

    @JvmStatic
    fun getExecutor(): ExecutorService = pool
}
