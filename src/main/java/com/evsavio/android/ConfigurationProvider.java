/*
 * Supplies the PCConfiguration from which the singleton instance is built.
 */
package com.evsavio.android;

interface ConfigurationProvider {
    PCConfiguration create();
}
