package com.synevik.library.utils.annotations

/**
 * Marks a field that RetrofitCreator's Gson leaves out (see ExcludeStrategy). Kept at run time,
 * because the strategy looks it up by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class Exclude
