// Stand-in for the AdColony mediation adapter for Google Mobile Ads (com.jirbo.adcolony.AdColonyAdapter).
package com.jirbo.adcolony;

public class AdColonyAdapter {
}
