// A stand-in for the three ObjectFactory extensions of Gradle's Kotlin DSL library that the task
// calls; that library is served by no registry here. Being inline, they are compiled into their
// callers and left out of the jar: in a real Gradle build the Kotlin DSL has its own.
package org.gradle.kotlin.dsl

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property

inline fun <reified K : Any, reified V : Any> ObjectFactory.mapProperty(): MapProperty<K, V> =
    mapProperty(K::class.java, V::class.java)

inline fun <reified T : Any> ObjectFactory.property(): Property<T> = property(T::class.java)

inline fun <reified T : Any> ObjectFactory.newInstance(): T = newInstance(T::class.java)
