/*
 * Declares a package-private contract with one no-argument refresh operation.
 */
package com.lanravo.fragment;

interface Refreshable {

    void refresh();
}
