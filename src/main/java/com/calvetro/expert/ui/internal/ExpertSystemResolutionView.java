/*
 * Declares an empty public class with no fields or methods.
 */
package com.calvetro.expert.ui.internal;

public class ExpertSystemResolutionView {

}
