// Stand-in for Minecraft's WeatherData: rain and thunder state and their timers, counted down each tick.
package net.minecraft.world.level.saveddata;

public class WeatherData {
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public void setClearWeatherTime(int ticks) { clearWeatherTime = ticks; }
    public void setRainTime(int ticks) { rainTime = ticks; }
    public void setThunderTime(int ticks) { thunderTime = ticks; }
    public void setRaining(boolean raining) { this.raining = raining; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }

    /** One tick of weather: a timer that runs out ends its weather. */
    public void tick() {
        if (clearWeatherTime > 0) clearWeatherTime--;
        if (thunderTime > 0 && --thunderTime == 0) thundering = false;
        if (rainTime > 0 && --rainTime == 0) {
            raining = false;
            thundering = false;
        }
    }

    @Override public String toString() { return thundering ? "thunder" : raining ? "rain" : "clear"; }
}
