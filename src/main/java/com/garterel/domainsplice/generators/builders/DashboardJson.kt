package com.garterel.domainsplice.generators.builders
