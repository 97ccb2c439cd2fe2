/*
 * Builds two or three linked wheels from a list of province beans, where each province holds
 * cities and each city holds counties, and keeps the chosen position of each level in an index
 * field. The wheel listeners update those indices and refill the lower wheels from the current
 * parent, resetting them to the first row. On submit the indices are resolved back to beans,
 * missing levels become empty strings, and both listener callbacks fire. The wheels exist only
 * after makeCenterView runs, which the base popup calls on every show.
 */
package com.kk.dialog.wheelpicker.picker;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Province / city / county picker over the address list (asset city.json parsed into Province
 * beans). Turning the province wheel refills the city wheel, and the city wheel the county wheel.
 * With setHideCounty(true) only province and city are shown and the county reported is "".
 */
public class AddressPicker extends WheelPicker {
    /**
     * Never null, because a null list passed in becomes an empty one, so the lookup and name
     * helpers need no check on it.
     */
    private final ArrayList<Province> provinces;
    private boolean hideCounty = false;
    private OnAddressPickListener onAddressPickListener;

    /**
     * Positions into provinces, into the current province's cities and into the current city's
     * counties. A lower index only means something for its current parent, so every change of a
     * parent resets it to 0.
     */
    private int provinceIndex = 0;
    private int cityIndex = 0;
    private int countyIndex = 0;
    private android.widget.NumberPicker provinceWheel;
    private android.widget.NumberPicker cityWheel;
    /**
     * countyWheel stays null when the county is hidden, and the listeners check for that before
     * touching it.
     */
    private android.widget.NumberPicker countyWheel;

    public interface OnAddressPickListener {
        void onAddressPicked(String province, String city, String county);

        /**
         * Called right after the three-name form on every submit, so an implementation receives
         * both. cityCode is the city's areaId, or "" when there is no city.
         */
        void onAddressPicked(String province, String city, String county, String cityCode);
    }

    public AddressPicker(Activity activity, ArrayList<Province> data) {
        super(activity);
        provinces = data != null ? data : new ArrayList<Province>();
    }

    public void setHideCounty(boolean hideCounty) {
        this.hideCounty = hideCounty;
    }

    public void setOnAddressPickListener(OnAddressPickListener listener) {
        onAddressPickListener = listener;
    }

    @Override
    protected View makeCenterView() {
        LinearLayout layout = makeRow();
        // Width 0 with weight 1 splits the row equally between the two or three wheels. Each later
        // wheel gets its own copy of these params.
        LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        // The wheels are built parent first, because cityNames and countyNames find the current
        // province and city through the indices.
        provinceWheel = makeWheel(provinceNames(), provinceIndex);
        layout.addView(provinceWheel, wheelParams);
        cityWheel = makeWheel(cityNames(), cityIndex);
        layout.addView(cityWheel, new LinearLayout.LayoutParams(wheelParams));
        if (!hideCounty) {
            countyWheel = makeWheel(countyNames(), countyIndex);
            layout.addView(countyWheel, new LinearLayout.LayoutParams(wheelParams));
        }

        provinceWheel.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                // Both lower indices must be reset before refilling. Example: city 5 is chosen and
                // the user moves to a province with 3 cities. A stale cityIndex of 5 would make
                // currentCity null, and the county wheel would show one blank row instead of the
                // first city's counties.
                provinceIndex = newVal;
                cityIndex = 0;
                countyIndex = 0;
                setWheelItems(cityWheel, cityNames(), 0);
                if (countyWheel != null) {
                    setWheelItems(countyWheel, countyNames(), 0);
                }
            }
        });
        cityWheel.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                // Only the county level depends on the city, so the province index is left
                // untouched.
                cityIndex = newVal;
                countyIndex = 0;
                if (countyWheel != null) {
                    setWheelItems(countyWheel, countyNames(), 0);
                }
            }
        });
        if (countyWheel != null) {
            countyWheel.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                    countyIndex = newVal;
                }
            });
        }
        return layout;
    }

    @Override
    protected void onSubmit() {
        // Nothing is reported when the province list is empty or no listener is set. The popup has
        // already been closed by then.
        Province province = currentProvince();
        if (province == null || onAddressPickListener == null) {
            return;
        }
        City city = currentCity();
        // With the county hidden, countyIndex is ignored and the county name reported is "" even
        // when the city has counties.
        County county = hideCounty ? null : currentCounty();
        // A province without cities gives a null city, which is reported as an empty name and an
        // empty code.
        String cityName = city != null ? city.getAreaName() : "";
        String cityCode = city != null ? city.getAreaId() : "";
        String countyName = county != null ? county.getAreaName() : "";
        onAddressPickListener.onAddressPicked(province.getAreaName(), cityName, countyName);
        onAddressPickListener.onAddressPicked(province.getAreaName(), cityName, countyName, cityCode);
    }

    private Province currentProvince() {
        return itemAt(provinces, provinceIndex);
    }

    private City currentCity() {
        Province province = currentProvince();
        // A null from a higher level passes down, so a missing province yields a null city and a
        // null county.
        return province != null ? itemAt(province.getCities(), cityIndex) : null;
    }

    private County currentCounty() {
        City city = currentCity();
        return city != null ? itemAt(city.getCounties(), countyIndex) : null;
    }

    private List<String> provinceNames() {
        return areaNames(provinces);
    }

    private List<String> cityNames() {
        Province province = currentProvince();
        return areaNames(province != null ? province.getCities() : null);
    }

    private List<String> countyNames() {
        City city = currentCity();
        return areaNames(city != null ? city.getCounties() : null);
    }

    /**
     * The item at index, or null when the list is missing or shorter.
     */
    private static <T> T itemAt(List<T> items, int index) {
        // Indices come from wheels whose minimum is 0, so only the upper bound is checked. When
        // the wheel shows a single blank row for an empty list, index 0 maps to null here.
        return items != null && index < items.size() ? items.get(index) : null;
    }

    /**
     * The names of the areas, in their order; none for a missing list.
     */
    private static List<String> areaNames(List<? extends Area> areas) {
        // An empty result becomes one blank row in setWheelItems.
        List<String> names = new ArrayList<>();
        if (areas != null) {
            for (Area area : areas) {
                names.add(area.getAreaName());
            }
        }
        return names;
    }

    /**
     * What every entry of city.json has: its code and its name.
     */
    public static class Area {
        /**
         * areaId is what gets reported as the city code, and areaName is what the wheels show.
         */
        private String areaId;
        private String areaName;

        public String getAreaId() {
            return areaId;
        }

        public void setAreaId(String areaId) {
            this.areaId = areaId;
        }

        public String getAreaName() {
            return areaName;
        }

        public void setAreaName(String areaName) {
            this.areaName = areaName;
        }
    }

    /**
     * One province of city.json: {"areaId":"330000","areaName":"浙江","cities":[...]}.
     */
    public static class Province extends Area {
        /**
         * Starts empty rather than null. setCities can still store null, and the picker helpers
         * treat that as no cities.
         */
        private List<City> cities = new ArrayList<>();

        public List<City> getCities() {
            return cities;
        }

        public void setCities(List<City> cities) {
            this.cities = cities;
        }
    }

    /**
     * A city of a province: {"areaId":"330100","areaName":"杭州","counties":[...]}; counties may
     * be missing.
     */
    public static class City extends Area {
        /**
         * Starts empty. If null is set here, the picker treats it as a city with no counties.
         */
        private List<County> counties = new ArrayList<>();

        public List<County> getCounties() {
            return counties;
        }

        public void setCounties(List<County> counties) {
            this.counties = counties;
        }
    }

    /**
     * A county or district of a city: {"areaId":"330106","areaName":"西湖区"}.
     */
    public static class County extends Area {
    }
}
