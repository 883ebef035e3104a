/*
 * Holds readings from an environmental sensor module, namely carbon monoxide, temperature and
 * humidity levels plus three alarm flags, and offers static helpers to format them. The levels and
 * port change through consumeAttributes when an attribute list carries this module's key, while
 * the alarm flags keep the values passed to the constructor. The static helpers work on plain
 * ints, so a caller can convert a reading with convertToCelsius and then label it with
 * getTemperatureValueString.
 */
package com.quasalor.techtronic.modules;

import com.quasalor.techtronic.R;
import com.talmedor.models.TiwiAttribute;

import java.util.ArrayList;

public class EnvironmentalSensorModule extends Module {

  public final static String CO_LEVEL = "coLevel";
  public final static String CO_HIGH_ALARM = "coHighAlarm";
  public final static String EOL_ALARM = "eolAlarm";
  public final static String LOW_BAT_ALARM = "lowBatAlarm";
  public final static String TEMP_LEVEL = "tempLevel";
  public final static String HUM_LEVEL = "humLevel";

  public final static String HUM_HIGH_ALARM = "HumidityHighAlarm";
  public final static String HUM_LOW_ALARM = "HumidityLowAlarm";
  public final static String TEMP_HIGH_ALARM = "TempHighAlarm";
  public final static String TEMP_LOW_ALARM = "TempLowAlarm";
  public final static String LOW_BAT_TRIGGER_TYPE = "BatteryLowAlarm";
  public final static String END_OF_LIFE_TRIGGER_TYPE = "EndOfLifeAlarm";

  private int coLevel;
  private int tempLevel;
  private int humLevel;
  private boolean coHighAlarm;
  private boolean lowBatteryAlarm;
  private boolean eolAlarm;

  public EnvironmentalSensorModule(String key, int portId, int moduleId, int coLevel, int tempLevel, int humLevel, boolean coHighAlarm,
      boolean lowBatteryAlarm, boolean eolAlarm) {
    this.coLevel = coLevel;
    this.tempLevel = tempLevel;
    this.humLevel = humLevel;
    this.coHighAlarm = coHighAlarm;
    this.lowBatteryAlarm = lowBatteryAlarm;
    this.eolAlarm = eolAlarm;
    this.setModuleKey(key);
    this.setPortId(portId);
    this.setModuleId(moduleId);
  }

  /**
   * Only the CO, temperature and humidity levels and the port are updated here, each taken as an
   * int without any range check; the alarm flags are left as constructed.
   */
  @Override public void consumeAttributes(String key, ArrayList<TiwiAttribute> attributes) {
    if (!this.getModuleKey().equals(key)) {
      return;
    }

    for (TiwiAttribute attribute : attributes) {
      switch (attribute.getAttributeName()) {
        case CO_LEVEL:
          coLevel = attribute.getIntValue();
          break;
        case TEMP_LEVEL:
          tempLevel = attribute.getIntValue();
          break;
        case HUM_LEVEL:
          humLevel = attribute.getIntValue();
          break;
        case PORT_ID:
          setPortId(attribute.getIntValue());
          break;
      }
    }
  }

  public int getCoLevel() {
    return coLevel;
  }

  public boolean isEolAlarm() {
    return eolAlarm;
  }

  public boolean isLowBatteryAlarm() {
    return lowBatteryAlarm;
  }

  public boolean isCoHighAlarm() {
    return coHighAlarm;
  }

  public int getTempLevel() {
    return tempLevel;
  }

  public int getHumLevel() {
    return humLevel;
  }

  /**
   * Computes in double and then truncates toward zero. For example, 100 gives 68 * 5 / 9 = 37.78,
   * returned as 37, and 0 gives -17.78, returned as -17.
   */
  public static int convertToCelsius(int fahrenheit) {
    return (int) ((((double) fahrenheit - 32.0) * 5.0) / 9.0);
  }

  /**
   * Appends a space and the single-character degree Celsius or degree Fahrenheit sign without
   * converting the number, so 37 with celsius true becomes "37 ℃".
   */
  public static String getTemperatureValueString(int temperature, boolean celsius) {
    if (celsius) {
      return String.valueOf(temperature).concat(" \u2103");
    } else {
      return String.valueOf(temperature).concat(" \u2109");
    }
  }

  /**
   * Appends a space and a percent sign, so 45 becomes "45 %".
   */
  public static String getHumidityValueString(int humidity) {
    return String.valueOf(humidity).concat(" %");
  }

  @Override public int getModuleDrawable() {
    return R.drawable.environmental_sensor;
  }

  @Override public int getHeaderStringResource() {
    return R.string.activity_home_carbon_monoxide_alarm;
  }

  @Override public int getModuleLayoutResource() {
    return R.layout.module_environment_sensor;
  }
}
