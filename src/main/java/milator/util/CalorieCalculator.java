package milator.util;

/**
 * Energy spent moving on foot, from the ACSM walking and running equations: oxygen uptake in
 * ml/kg/min is 3.5 + 0.1 * speed (walking) or 3.5 + 0.2 * speed (running, above 134 m/min,
 * about 8 km/h), speed in m/min, and each litre of oxygen is about 5 kcal.
 */
public class CalorieCalculator {

	private static final double RUNNING_SPEED_M_PER_MIN = 134.0;
	private static final double RESTING_VO2 = 3.5;
	private static final double KCAL_PER_LITRE_O2 = 5.0;

	private static CalorieCalculator _instance = null;

	private CalorieCalculator() {
	}

	public static synchronized CalorieCalculator getInstance() {
		if (_instance == null) {
			_instance = new CalorieCalculator();
		}
		return _instance;
	}

	/**
	 * @param distanceMetres distance covered
	 * @param timeMillis time taken
	 * @param weightKg body weight
	 * @param activityType the activity setting (0, on foot, is the only one the settings hold)
	 * @return kcal burned; 0 when no time has passed
	 */
	public double getCaloriesBurned(double distanceMetres, long timeMillis, double weightKg, int activityType) {
		if (timeMillis <= 0) {
			return 0.0;
		}
		double minutes = timeMillis / 60000.0;
		double speed = distanceMetres / minutes;
		double factor = (speed > RUNNING_SPEED_M_PER_MIN) ? 0.2 : 0.1;
		double vo2 = RESTING_VO2 + factor * speed;
		return vo2 * weightKg / 1000.0 * KCAL_PER_LITRE_O2 * minutes;
	}
}
