/*
 * Error for an element used as a primitive value but declared as a reference type, quoting its
 * name and type.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.model.servicenow.ElementMetadata

class ExpectPrimitiveColumnException(element: ElementMetadata): ConfigurationException("Element ${element.name} is a reference type (${element.type}), but a primitive type is expected.")
