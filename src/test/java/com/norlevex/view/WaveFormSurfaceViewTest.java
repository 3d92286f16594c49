/*
 * Initializes WaveFormSurfaceView's sample drawing and appends forty equal samples. It then checks
 * that the filtered sample at index 20 is zero within 0.0001, so a constant signal filters to the
 * baseline.
 */
package com.norlevex.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaveFormSurfaceViewTest {

	@Test
	public void aFlatSignalFiltersToTheBaseline() {
		WaveFormSurfaceView view = new WaveFormSurfaceView(RuntimeEnvironment.getApplication());
		view.initializeSampleDrawing(100, 1, 1, new float[] {0, 0, 0, 1}, 16);
		for (int i = 0; i < 40; i++) {
			view.samples.append(5);
		}
		assertEquals(0, view.filterRawSample(20), 0.0001f);
	}
}
