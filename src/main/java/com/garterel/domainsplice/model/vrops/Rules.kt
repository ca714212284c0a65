/*
 * Rules is a mutable ArrayList of Rule and adds no members of its own.
 */
package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.model.vrops.grouprules.Rule

class Rules : ArrayList<Rule>()
