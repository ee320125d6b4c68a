/*
 * Open base class that makes its subclasses Java-serializable through Serializable.
 */
package com.draralio.dblib.entity

import java.io.Serializable

open class BaseEntity : Serializable
