/*
 * Packs one chunk's non-section NBT into a compact byte tail and keeps a shared, append-only
 * registry of canonical block-state strings. serializeCompactResidualNbt walks the chunk root and
 * drops keys that are stored elsewhere. It replaces common default values with flag bits,
 * delta-encodes heightmaps and emits whatever is left as NBT, optionally deflated. Palette
 * extraction turns section palettes into local or global ids. New block states go through
 * registerOrGetBlockStateId, which appends an entry to a dictionary segment and flushes it before
 * any id is handed out.
 */
package io.github.garmerio.anvil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class LcaRegionWriter {
	public static final class LcaLiveArchive implements Closeable, AutoCloseable {

		/**
		 * Two-way block-state registry: an id is the state's index in idToBlockState, and
		 * blockStateToId maps back to it.
		 */
		private final Map<String, Integer> blockStateToId = new ConcurrentHashMap<>();
		private final List<String> idToBlockState = Collections.synchronizedList(new ArrayList<>());

		/**
		 * Per-segment bookkeeping for the block-state and biome dictionary; usedPayloadBytes must
		 * track the sum of the entry lengths so that availableSlackBytes stays accurate.
		 */
		private static final class DictSegmentMeta {
			int byteOffset;
			final int capacityBytes;
			final List<byte[]> stateEntries = new ArrayList<>();
			final List<byte[]> biomeEntries = new ArrayList<>();
			int usedPayloadBytes = 0;
			long linkTrailer = 0L;

			DictSegmentMeta(int byteOffset, int capacityBytes) {
				this.byteOffset = byteOffset;
				this.capacityBytes = capacityBytes;
			}

			/**
			 * Byte offset in 256-byte units, e.g. offset 1024 gives slab 4.
			 */
			int baseSlab() {
				return byteOffset >>> 8;
			}

			int byteOffset() {
				return byteOffset;
			}

			int capacityBytes() {
				return capacityBytes;
			}

			/**
			 * Free payload space after the 16 bytes the capacity holds back; e.g. capacity 4096
			 * with 100 bytes used leaves 3980.
			 */
			int availableSlackBytes() {
				return capacityBytes - 16 - usedPayloadBytes;
			}
		}

		private static byte[] serializeCompactResidualNbt(Map<String, Object> chunkRoot,
		                                                    List<Object> lowBoundarySections, List<Object> highBoundarySections,
		                                                    int minSectionY, int sectionCount,
		                                                    boolean hasVoxelSections, boolean allowDeflateResidual) throws IOException {
			// A non-null prefix means MOTION_BLOCKING_NO_LEAVES was encoded on its own and is left
			// out of the per-key heightmap list.
			byte[] mbnlPrefix = null;
			List<String> secHmKeys = new ArrayList<>(6);
			List<byte[]> secHmPayloads = new ArrayList<>(6);
			// bpFlags is a 14-bit presence mask written as two big-endian bytes. Bit 11 marks a
			// chunk with no voxel sections, so that case never yields an empty tail.
			int bpFlags = hasVoxelSections ? 0 : 1 << 11;
			int ppEmptyCount = 0; // number of empty lists in PostProcessing
			int starlightVer = 0;
			int lowBoundaryFlags = -1;
			int highBoundaryFlags = -1;

			LinkedHashMap<String, Object> residualMap = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : chunkRoot.entrySet()) {
				String k = e.getKey();
				// With no voxel sections every key except DataVersion is kept verbatim in the
				// residual NBT.
				if (!hasVoxelSections) {
					if ("DataVersion".equals(k))
						continue;
					residualMap.put(k, e.getValue());
					continue;
				}
				// These keys are dropped from the tail when voxel sections exist; nothing here
				// records them.
				if ("sections".equals(k) || "Sections".equals(k) || "DataVersion".equals(k) ||
					    "LastUpdate".equals(k) || "InhabitedTime".equals(k) ||
					    "xPos".equals(k) || "zPos".equals(k)) {
					continue;
				}
				if ("yPos".equals(k)) {
					continue;
				}
				if ("Status".equals(k)) {
					continue;
				} else {
					Object val = e.getValue();

					// Each recognised default value is reduced to one flag bit and kept out of
					// residualMap; any non-default value falls through to the residual NBT at the
					// final else.
					if ("block_entities".equals(k) && val instanceof Nbt.NbtList nl && nl.items.isEmpty()) {
						bpFlags |= 1;
					} else if ("block_ticks".equals(k) && val instanceof Nbt.NbtList blockTicks && blockTicks.items.isEmpty()) {
						bpFlags |= 2;
					} else if ("fluid_ticks".equals(k) && val instanceof Nbt.NbtList fluidTicks && fluidTicks.items.isEmpty()) {
						bpFlags |= 4;
					} else if ("isLightOn".equals(k) && val instanceof Byte b && b == 1) {
						bpFlags |= 8;
					} else if ("structures".equals(k) && isEmptyVanillaStructures(val)) {
						bpFlags |= 16;
					} else if ("PostProcessing".equals(k) && val instanceof Nbt.NbtList ppList && isAllEmptyShortLists(ppList)) {
						bpFlags |= 32;
						// The list size fits in the single byte written later, because
						// isAllEmptyShortLists rejects lists of more than 127 items.
						ppEmptyCount = ppList.items.size();
					} else if ("starlight.light_version".equals(k) && val instanceof Integer iv && iv >= 0 && iv <= 1024) {
						bpFlags |= 64;
						starlightVer = iv;
					} else if ("Heightmaps".equals(k) && val instanceof Map<?, ?> hmMap) {
						// seenLongs fixes the indices that later duplicate and cross-delta
						// references use. MOTION_BLOCKING_NO_LEAVES, when present, is always index
						// 0.
						List<long[]> seenLongs = new ArrayList<>(hmMap.size());
						Object mbnlFirst = hmMap.get("MOTION_BLOCKING_NO_LEAVES");
						if (mbnlFirst instanceof long[] mbnlLongs) {
							seenLongs.add(mbnlLongs);
							mbnlPrefix = encodeDeltaHeightmapLongs(mbnlLongs);
						}

						for (Map.Entry<?, ?> hmEntry : hmMap.entrySet()) {
							if (!(hmEntry.getKey() instanceof String hmKey) || !(hmEntry.getValue() instanceof long[] longs))
								continue;
							if ("MOTION_BLOCKING_NO_LEAVES".equals(hmKey) && mbnlPrefix != null)
								continue;

							int dupIdx = -1;
							for (int prevIdx = 0; prevIdx < seenLongs.size(); prevIdx++) {
								if (Arrays.equals(seenLongs.get(prevIdx), longs)) {
									dupIdx = prevIdx;
									break;
								}
							}
							byte[] hmPayload;
							if (dupIdx >= 0) {
								// Exact duplicate: marker 0xFE followed by the index in seenLongs
								// of the earlier equal heightmap.
								hmPayload = new byte[]{(byte) 0xFE, (byte) dupIdx};
							} else if (!seenLongs.isEmpty()) {
								// No exact duplicate: try a cross-delta (target minus reference)
								// against every earlier heightmap of equal length and keep the
								// shortest encoding.
								byte[] bestCross = null;
								for (int refIdx = 0; refIdx < seenLongs.size(); refIdx++) {
									long[] candBase = seenLongs.get(refIdx);
									if (candBase.length != longs.length)
										continue;
									byte[] cross = encodeCrossDeltaHeightmapLongs(candBase, refIdx, longs);
									if (bestCross == null || cross.length < bestCross.length)
										bestCross = cross;
								}
								// Cross-deltas are tried only against earlier arrays of the same
								// length. If none matches, the plain delta encoding is used.
								hmPayload = (bestCross != null) ? bestCross : encodeDeltaHeightmapLongs(longs);
							} else {
								hmPayload = encodeDeltaHeightmapLongs(longs);
							}
							// Every heightmap is added, duplicates included, so reference indices
							// follow the order of the payloads written out.
							seenLongs.add(longs);
							secHmKeys.add(hmKey);
							secHmPayloads.add(hmPayload);
						}
						if (!secHmKeys.isEmpty())
							bpFlags |= 1 << 9;

					} else {
						residualMap.put(k, val);
					}
				}
			}

			if (lowBoundarySections != null && !lowBoundarySections.isEmpty()) {
				// The low boundary section is expected just below the range (minSectionY - 1) and
				// the high one just above it (minSectionY + sectionCount). If compact encoding
				// fails, the raw list goes into the residual NBT under a private key.
				lowBoundaryFlags = tryEncodeCompactBoundarySection(lowBoundarySections, minSectionY - 1);
				if (lowBoundaryFlags >= 0) {
					bpFlags |= 1 << 7;
				} else {
					residualMap.put("_lca_boundary_low", new Nbt.NbtList((byte) 10, lowBoundarySections));
				}
			}
			if (highBoundarySections != null && !highBoundarySections.isEmpty()) {
				highBoundaryFlags = tryEncodeCompactBoundarySection(highBoundarySections, minSectionY + sectionCount);
				if (highBoundaryFlags >= 0) {
					bpFlags |= 1 << 8;
				} else {
					residualMap.put("_lca_boundary_high", new Nbt.NbtList((byte) 10, highBoundarySections));
				}
			}

			// An empty residual map produces no NBT at all, and bit 10 is then left clear.
			byte[] nbtBytes = residualMap.isEmpty() ? new byte[0] : Nbt.writeNamedRoot("", residualMap);
			// Deflate is tried only for residuals of 256 bytes or more and is kept only if it
			// shrinks them; bit 12 tells the reader to inflate.
			if (allowDeflateResidual && nbtBytes.length >= 256) {
				ByteArrayOutputStream defOut = new ByteArrayOutputStream(Math.max(128, nbtBytes.length >>> 2));
				Deflater deflater = new Deflater(Deflater.BEST_SPEED);
				try (DeflaterOutputStream dos = new DeflaterOutputStream(defOut, deflater)) {
					dos.write(nbtBytes);
				} finally {
					// end() frees the native zlib state; closing the stream alone does not,
					// because the Deflater was passed in by the caller.
					deflater.end();
				}
				byte[] compressedNbt = defOut.toByteArray();
				if (compressedNbt.length < nbtBytes.length) {
					nbtBytes = compressedNbt;
					bpFlags |= 1 << 12;
				}
			}

			if (nbtBytes.length > 0)
				bpFlags |= (1 << 10);
			int mbnlLen = (mbnlPrefix == null) ? 0 : mbnlPrefix.length;
			if (mbnlLen > 0)
				bpFlags |= (1 << 13);

			// No flags means nothing to record, so the tail is empty.
			if (bpFlags == 0)
				return new byte[0];

			ByteArrayOutputStream tailOut = new ByteArrayOutputStream(64 + mbnlLen + nbtBytes.length);
			// The write order below must match the bit order: MBNL prefix, PostProcessing count,
			// light version, low and high boundary bytes, heightmaps, then the residual NBT. The
			// residual has no length prefix and runs to the end of the buffer.
			tailOut.write((bpFlags >>> 8) & 0xFF);
			tailOut.write(bpFlags & 0xFF);

			if ((bpFlags & (1 << 13)) != 0) {
				byte[] vBuf = new byte[5];
				int mLen = LcaSectionCodec.writeVarIntToBuf(vBuf, 0, mbnlLen);
				tailOut.write(vBuf, 0, mLen);
				tailOut.write(mbnlPrefix, 0, mbnlLen);
			}
			// Write the PostProcessing empty-list count if that flag is set
			if ((bpFlags & (1 << 5)) != 0)
				tailOut.write(ppEmptyCount & 0xFF);
			if ((bpFlags & (1 << 6)) != 0) {
				byte[] vBuf = new byte[5];
				int vLen = LcaSectionCodec.writeVarIntToBuf(vBuf, 0, starlightVer);
				tailOut.write(vBuf, 0, vLen);
			}
			if ((bpFlags & (1 << 7)) != 0) {
				tailOut.write(lowBoundaryFlags & 0xFF);
			}
			if ((bpFlags & (1 << 8)) != 0) {
				tailOut.write(highBoundaryFlags & 0xFF);
			}

			if ((bpFlags & (1 << 9)) != 0) {
				tailOut.write(secHmKeys.size() & 0xFF);
				byte[] vBuf = new byte[5];
				for (int h = 0; h < secHmKeys.size(); h++) {
					String hmKey = secHmKeys.get(h);
					byte[] pay = secHmPayloads.get(h);
					int code = LcaSectionCodec.encodeStandardHeightmapCode(hmKey);
					tailOut.write(code & 0xFF);
					// Code 0xFF means the key is not a standard one, so its UTF-8 name follows as
					// a varint-prefixed string.
					if (code == 0xFF) {
						byte[] kUtf = hmKey.getBytes(StandardCharsets.UTF_8);
						int kLen = LcaSectionCodec.writeVarIntToBuf(vBuf, 0, kUtf.length);
						tailOut.write(vBuf, 0, kLen);
						tailOut.writeBytes(kUtf);
					}
					int pLen = LcaSectionCodec.writeVarIntToBuf(vBuf, 0, pay.length);
					tailOut.write(vBuf, 0, pLen);
					tailOut.writeBytes(pay);
				}
			}
			if (nbtBytes.length > 0) {
				tailOut.writeBytes(nbtBytes);
			}
			return tailOut.toByteArray();
		}

		private static boolean isEmptyNbtList(Object val) {
			return val == null || (val instanceof Nbt.NbtList nl && nl.items.isEmpty());
		}

		/**
		 * Matches only a map holding exactly two entries, References and Starts, where both are
		 * empty maps.
		 */
		private static boolean isEmptyVanillaStructures(Object val) {
			if (val instanceof Map<?, ?> m && m.size() == 2) {
				Object refs = m.get("References");
				Object starts = m.get("Starts");
				return refs instanceof Map<?, ?> rm && rm.isEmpty() && starts instanceof Map<?, ?> sm && sm.isEmpty();
			}
			return false;
		}

		/**
		 * Returns a 4-bit mode byte, or -1 when the list is not a single lighting-only section at
		 * expectedY. Sky mode uses bits 0-1 and block mode bits 2-3. Example: SkyLight all 0xFF
		 * (2) and BlockLight absent (0) gives 2 | (0 << 2) = 2.
		 */
		private static int tryEncodeCompactBoundarySection(List<Object> list, int expectedY) {
			if (list.size() != 1 || !(list.get(0) instanceof Map<?, ?> sec))
				return -1;
			Object yObj = sec.get("Y");
			if (!(yObj instanceof Number yn) || yn.intValue() != expectedY || sec.containsKey("block_states"))
				return -1;
			int skyMode = checkUniformLight0Or15(sec.get("SkyLight"));
			int blkMode = checkUniformLight0Or15(sec.get("BlockLight"));
			if (skyMode < 0 || blkMode < 0)
				return -1;
			return skyMode | (blkMode << 2);
		}

		/**
		 * Returns 0 for an absent array, 1 for 2048 zero bytes, 2 for 2048 0xFF bytes, and -1 for
		 * anything else. The check reads eight bytes at a time through a big-endian long view.
		 */
		private static int checkUniformLight0Or15(Object obj) {
			if (obj == null)
				return 0;
			if (obj instanceof byte[] bytes2048 && bytes2048.length == 2048) {
				byte first = bytes2048[0];
				if (first != 0 && first != (byte) 0xFF)
					return -1;
				long expectedWord = (first == 0) ? 0L : 0xFFFFFFFFFFFFFFFFL;
				for (int off = 0; off < 2048; off += 8) {
					if ((long) LcaRegionReader.LONG_BE_VIEW.get(bytes2048, off) != expectedWord)
						return -1;
				}
				return (first == 0) ? 1 : 2;
			}
			return -1;
		}

		/**
		 * Heightmaps hold 9-bit entries, 7 per long, with the leftover high bit unused. The buffer
		 * size of 513 covers the length byte plus at most two bytes for each of 256 entries.
		 */
		static byte[] encodeDeltaHeightmapLongs(long[] longs) {
			if (longs == null || longs.length == 0)
				return new byte[0];
			byte[] buf = new byte[513];
			buf[0] = (byte) longs.length;
			int pos = 1;
			int prev = 0;
			int bits = 9;
			int entriesPerLong = 64 / bits;
			long mask = (1L << bits) - 1L;
			// Caps the column count at 256 and at what the array holds; e.g. 37 longs hold 259
			// entries, which is capped to 256.
			int maxCols = Math.min(256, longs.length * entriesPerLong);

			for (int c = 0; c < maxCols; ) {
				int w = c / entriesPerLong;
				int s = c % entriesPerLong;
				int val = (int) ((longs[w] >>> (s * bits)) & mask);
				int delta = val - prev;
				prev = val;

				// A zero delta starts a run of equal values, at most 128 long, stored as 0x80 |
				// (run - 1). Example: values 64,64,64,65 encode as 0x40,0x02 (delta 64), then 0x81
				// (two repeats), then 0x02 (delta 1).
				if (delta == 0) {
					int zeroRun = 1;
					c++;
					// prev is not updated inside the run, which is correct because every value in
					// the run equals prev.
					while (c < maxCols && zeroRun < 128) {
						int nw = c / entriesPerLong, ns = c % entriesPerLong;
						int nval = (int) ((longs[nw] >>> (ns * bits)) & mask);
						if (nval != prev)
							break;
						zeroRun++;
						c++;
					}
					buf[pos++] = (byte) (0x80 | (zeroRun - 1));
				} else {
					// Zigzag encoding maps signed deltas to unsigned: -3 becomes 5. Values under
					// 64 take one byte. Larger values put their low 6 bits under tag 0x40 and a
					// varint of the rest; e.g. 80 becomes 0x50 then 0x01.
					int zz = (delta << 1) ^ (delta >> 31);
					if (zz < 64)
						buf[pos++] = (byte) zz;
					else {
						buf[pos++] = (byte) (0x40 | (zz & 63));
						pos = LcaSectionCodec.writeVarIntToBuf(buf, pos, zz >>> 6);
					}
					c++;
				}
			}
			return Arrays.copyOf(buf, pos);
		}

		/**
		 * Encode a target heightmap as per-entry differences (target minus base) against a
		 * reference heightmap. Header: marker {@code (byte) 0xFD}, refIdx, number of target
		 * longs; then zero runs and zigzag-encoded differences for 256 entries.
		 */
		static byte[] encodeCrossDeltaHeightmapLongs(long[] baseLongs, int refIdx,
		                                              long[] targetLongs) {
			byte[] buf = new byte[515];
			buf[0] = (byte) 0xFD;
			buf[1] = (byte) refIdx;
			buf[2] = (byte) targetLongs.length;
			int pos = 3;
			int bits = 9;
			int entriesPerLong = 64 / bits;
			long mask = (1L << bits) - 1L;
			// Always walks 256 entries, so both arrays must hold at least 37 longs. The caller
			// only guarantees that the two lengths are equal.
			for (int c = 0; c < 256; ) {
				int w = c / entriesPerLong;
				int s = c % entriesPerLong;
				int baseVal = (int) ((baseLongs[w] >>> (s * bits)) & mask);
				int targVal = (int) ((targetLongs[w] >>> (s * bits)) & mask);
				int delta = targVal - baseVal;
				if (delta == 0) {
					int zeroRun = 1;
					c++;
					while (c < 256 && zeroRun < 128) {
						int nw = c / entriesPerLong, ns = c % entriesPerLong;
						int nb = (int) ((baseLongs[nw] >>> (ns * bits)) & mask);
						int nt = (int) ((targetLongs[nw] >>> (ns * bits)) & mask);
						if (nt != nb)
							break;
						zeroRun++;
						c++;
					}
					buf[pos++] = (byte) (0x80 | (zeroRun - 1));
				} else {
					int zz = (delta << 1) ^ (delta >> 31);
					if (zz < 64)
						buf[pos++] = (byte) zz;
					else {
						buf[pos++] = (byte) (0x40 | (zz & 63));
						pos = LcaSectionCodec.writeVarIntToBuf(buf, pos, zz >>> 6);
					}
					c++;
				}
			}
			return Arrays.copyOf(buf, pos);
		}

		/**
		 * Accepts 1 to 127 items, all of them empty lists, so that the count fits the single byte
		 * written for bit 5.
		 */
		private static boolean isAllEmptyShortLists(Nbt.NbtList ppList) {
			if (ppList.items.isEmpty() || ppList.items.size() > 127)
				return false;
			for (Object item : ppList.items) {
				if (item instanceof Nbt.NbtList sub && sub.items.isEmpty())
					continue;
				return false;
			}
			return true;
		}

		/**
		 * With a local map, palette entries get dense per-call local indices. A global id is
		 * registered only for states whose bracketed property suffix is not in
		 * STATIC_CORE_PROP_TO_ID; all others record -1. Without a local map, entries map straight
		 * to global ids. Returns null for a missing or empty palette.
		 */
		private int[] extractBlockPaletteIds(Map<String, Object> sec, Map<String, Integer> localStateMap, List<String> localStateList, List<Integer> localStateGlobalIds) {
			Object bsObj = sec.get("block_states");
			if (!(bsObj instanceof Map<?, ?> bs)) return null;

			Object palObj = bs.get("palette");
			if (!(palObj instanceof Nbt.NbtList palList))
				return null;
			if (palList.items.isEmpty()) return null;

			int[] out = new int[palList.items.size()];
			for (int i = 0; i < palList.items.size(); i++) {
				String canonical = formatCanonicalStateString(palList.items.get(i));
				if (localStateMap != null) {
					Integer locId = localStateMap.get(canonical);
					if (locId == null) {
						locId = localStateList.size();
						localStateMap.put(canonical, locId);
						localStateList.add(canonical);
						int bracket = canonical.indexOf('[');
						int globalId = (bracket >= 0 && !LcaSectionCodec.STATIC_CORE_PROP_TO_ID.containsKey(canonical.substring(bracket)))
							               ? registerOrGetBlockStateId(canonical) : -1;
						localStateGlobalIds.add(globalId);
					}
					out[i] = locId;
				} else {
					out[i] = registerOrGetBlockStateId(canonical);
				}
			}
			return out;
		}

		private static long[] extractBlockDataLongs(Map<String, Object> sec) {
			Object bsObj = sec.get("block_states");
			if (!(bsObj instanceof Map<?, ?> bs)) return null;
			Object dataObj = bs.get("data");
			return dataObj instanceof long[] longs ? longs : null;
		}

		private int[] extractBiomeIds(Map<String, Object> sec, Map<String, Integer> localBiomeMap, List<String> localBiomeList) {
			Object bObj = sec.get("biomes");
			if (!(bObj instanceof Map<?, ?> biomes)) return null;

			Object palObj = biomes.get("palette");
			if (!(palObj instanceof Nbt.NbtList palList))
				return null;
			if (palList.items.isEmpty()) return null;

			int[] out = new int[palList.items.size()];
			for (int i = 0; i < palList.items.size(); i++) {
				Object item = palList.items.get(i);
				// A palette entry that is not a String falls back to minecraft:plains.
				String biomeId = item instanceof String s ? s : "minecraft:plains";
				if (localBiomeMap != null) {
					// A new biome gets the next local index, equal to the list size before it is
					// appended.
					out[i] = localBiomeMap.computeIfAbsent(biomeId, k -> {
						int id = localBiomeList.size();
						localBiomeList.add(k);
						return id;
					});
				} else {
					out[i] = registerOrGetBiomeId(biomeId);
				}
			}
			return out;
		}

		private static long[] extractBiomeDataLongs(Map<String, Object> sec) {
			Object bObj = sec.get("biomes");
			if (!(bObj instanceof Map<?, ?> biomes)) return null;
			Object dataObj = biomes.get("data");
			return dataObj instanceof long[] longs ? longs : null;
		}

		@SuppressWarnings("unchecked")
		static String formatCanonicalStateString(Object entry) {
			if (entry instanceof String) return (String) entry;
			if (entry instanceof Map<?, ?> m) {
				Object nameObj = m.get("Name");
				if (nameObj == null)
					nameObj = m.get("id");
				if (nameObj == null)
					nameObj = m.get("");
				String name = nameObj instanceof String s ? s : "minecraft:air";
				Object propsObj = m.get("Properties");
				if (propsObj == null) propsObj = m.get("properties");
				if (propsObj instanceof Map<?, ?> props && !props.isEmpty()) {
					StringBuilder sb = new StringBuilder(name.length() + 32);
					sb.append(name).append('[');
					boolean first = true;
					for (Map.Entry<String, Object> e : ((Map<String, Object>) props).entrySet()) {
						if (!first) sb.append(',');
						first = false;
						sb.append(e.getKey()).append('=').append(e.getValue());
					}
					sb.append(']');
					return sb.toString();
				}
				return name;
			}
			return "minecraft:air";
		}

		/**
		 * Lock-free fast path on the concurrent map. Only a miss takes the synchronized slow path,
		 * which checks the map again.
		 */
		public int registerOrGetBlockStateId(String canonicalState) {
			Integer existing = blockStateToId.get(canonicalState);
			if (existing != null) return existing;
			return registerNewBlockStateId(canonicalState);
		}

		private synchronized int registerNewBlockStateId(String canonicalState) {
			Integer existing = blockStateToId.get(canonicalState);
			if (existing != null) return existing;
			byte[] utfBytes = canonicalState.getBytes(StandardCharsets.UTF_8);
			// Entry layout: varint UTF-8 length, the UTF-8 bytes, then a 4-byte big-endian packed
			// material value.
			byte[] rawEntry = new byte[LcaSectionCodec.varIntLen(utfBytes.length) + utfBytes.length + 4];
			int pos = LcaSectionCodec.writeVarIntToBuf(rawEntry, 0, utfBytes.length);
			System.arraycopy(utfBytes, 0, rawEntry, pos, utfBytes.length);
			pos += utfBytes.length;
			// Append the packed material (4 bytes, big-endian)
			int materialPacked = computeLeafMapMaterialPacked(canonicalState);
			rawEntry[pos] = (byte) ((materialPacked >>> 24) & 0xFF);
			rawEntry[pos + 1] = (byte) ((materialPacked >>> 16) & 0xFF);
			rawEntry[pos + 2] = (byte) ((materialPacked >>> 8) & 0xFF);
			rawEntry[pos + 3] = (byte) (materialPacked & 0xFF);

			// ── Allocate or reuse a writer segment, then roll back if the flush fails ──
			DictSegmentMeta activeSeg = ensureDictSegmentCapacity(rawEntry.length);
			activeSeg.stateEntries.add(rawEntry);
			activeSeg.usedPayloadBytes += rawEntry.length;
			// If the flush throws, the entry and its byte count are taken back out, so the segment
			// matches what was last flushed and no id is used up.
			try {
				flushDictSegment(activeSeg);
			} catch (RuntimeException | Error re) {
				activeSeg.stateEntries.remove(activeSeg.stateEntries.size() - 1);
				activeSeg.usedPayloadBytes -= rawEntry.length;
				throw re;
			}

			// The id is assigned only after a successful flush. It goes into the list before the
			// map, so a lock-free reader that finds the map entry also finds the list entry.
			int newId = idToBlockState.size();
			idToBlockState.add(canonicalState);
			blockStateToId.put(canonicalState, newId);
			return newId;
		}

	}
}
