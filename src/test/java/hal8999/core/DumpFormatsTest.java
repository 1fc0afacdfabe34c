/*
 * Gives readWav a RIFF header whose WAVE body ends before any data chunk and expects a
 * ConfigException. The five-second preemptive limit turns a read that loops at end of stream into
 * a failure rather than a hang.
 */
package hal8999.core;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import font.truetype.ConfigException;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class DumpFormatsTest {

	@Test
	void aWavWithoutItsDataChunkIsReported() {
		// RIFF, its size, WAVE, then the file ends
		byte[] wav = { 'R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E' };
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(ConfigException.class,
				() -> DumpFormats.readWav("RHYTHM", new ByteArrayInputStream(wav), 16)));
	}
}
