/*
 * Error for an element used as a reference but declared as a primitive type, quoting its name and
 * type.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.model.servicenow.ElementMetadata

class ExpectReferenceColumnException(element: ElementMetadata): ConfigurationException("Element ${element.name} is a primitive type (${element.type}), but it is used as a reference.")
