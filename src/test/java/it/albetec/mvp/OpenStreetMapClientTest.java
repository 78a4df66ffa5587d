/*
 * Checks OpenStreetMapClient.search against the local geocoding server that StandIns starts and
 * points the albetec.geocoding.url system property at. It covers the two-line result labels,
 * coordinates returned as strings, and how many results come back and in what order. It also
 * checks that no match, a null municipality or a failing endpoint each give an empty list.
 */
package it.albetec.mvp;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenStreetMapClientTest {
    private final OpenStreetMapClient client = new OpenStreetMapClient();

    @Before
    public void pointTheSettingAtTheGeocodingStandIn() throws Exception {
        // Runs before each test. StandIns.start launches the servers only on its first call in a
        // class loader, but it always rewrites the URL properties.
        StandIns.start();
    }

    @Test
    public void searchReturnsLabelsAndCoordinatesFromTheGeocodingSetting() {
        List<OpenStreetMapClient.LocationResult> results = client.search("palestra comunale");
        assertEquals(1, results.size());
        // The label is the place name, a newline, then an address line joined with " - ".
        assertEquals("Palestra Comunale\nVia Roma 5 - Pisa", results.get(0).label);
        // Latitude and longitude are strings, compared character for character.
        assertEquals("43.7185", results.get(0).latitude);
        assertEquals("10.3962", results.get(0).longitude);
    }

    @Test
    public void labelsFallBackToRoadOrSquareAndKeepTownAndProvince() {
        // The municipality scopes the query ("... Cascina Italia").
        List<OpenStreetMapClient.LocationResult> scoped = client.search("Campo Sportivo", "Cascina");
        assertEquals(1, scoped.size());
        // With a municipality, the address line keeps road, town and province in that order.
        assertEquals("Campo Sportivo Comunale\nVia dello Sport - Cascina - Pisa", scoped.get(0).label);
        // No name: the square is the first line and is not repeated below it.
        assertEquals("Piazza dei Miracoli\nPisa", client.search("Miracoli").get(0).label);
        // At most four results, in the stand-in's order.
        List<OpenStreetMapClient.LocationResult> all = client.search("Toscana");
        assertEquals(4, all.size());
        assertEquals("Stadio Arena Garibaldi\nVia Antonio Rosmini - Pisa", all.get(1).label);
    }

    @Test
    public void unmatchedQueriesAndFailingEndpointsGiveAnEmptyList() {
        assertTrue(client.search("Stadio Olimpico Roma").isEmpty());
        assertTrue(client.search("Palestra", null).isEmpty());
        // A path the server does not serve makes the request fail. search reports this as an empty
        // list, and the test expects no exception.
        System.setProperty("albetec.geocoding.url", StandIns.geocoding.baseUrl() + "/missing");
        try {
            assertTrue(client.search("Palestra").isEmpty());
        } finally {
            // Done in finally, so the search URL is restored even when the assertion above fails.
            System.setProperty("albetec.geocoding.url", StandIns.geocoding.searchUrl());
        }
    }
}
