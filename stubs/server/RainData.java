/* Stand-in for the app server's rain reports: stations and hourly rain records from data.json, laid out back from the hour the server starts in. */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class RainData {

    static final long HOUR = 3600000L;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A station as data.json lists it; rain holds the hourly values, newest first. */
    public static class Station {
        int id;
        String site;
        String siteName;
        String addr;
        String direction;
        int serverType;
        String lat;
        String lon;
        String blank;
        String rain;
        private double[] values;

        double[] values() {
            if (values == null) {
                String text = rain == null ? "" : rain.trim();
                String[] parts = text.isEmpty() ? new String[0] : text.split("\\s+");
                values = new double[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    values[i] = Double.parseDouble(parts[i]);
                }
            }
            return values;
        }

        boolean shown() {
            return "0".equals(blank);
        }
    }

    /** The records of one station inside a window. */
    static class Window {
        double sum;
        double max;
        long maxTime;
        long first = -1;
        long last = -1;
    }

    final List<Station> stations;
    final long baseHour;

    RainData(List<Station> stations, long startMillis) {
        this.stations = stations;
        this.baseHour = LocalDateTime.ofInstant(Instant.ofEpochMilli(startMillis), ZoneId.systemDefault())
                .truncatedTo(ChronoUnit.HOURS).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    Station station(String code) {
        for (Station s : stations) {
            if (s.site.equals(code)) {
                return s;
            }
        }
        return null;
    }

    /** Records at hours h with start <= h < end; null when the station has no data at all. */
    Window window(Station s, long start, long end) {
        double[] v = s.values();
        if (v.length == 0) {
            return null;
        }
        Window w = new Window();
        for (int k = v.length - 1; k >= 0; k--) {
            long t = baseHour - k * HOUR;
            if (t >= start && t < end) {
                w.sum += v[k];
                if (w.first < 0) {
                    w.first = t;
                }
                w.last = t;
                if (v[k] > w.max) {
                    w.max = v[k];
                    w.maxTime = t;
                }
            }
        }
        return w;
    }

    static String time(long millis) {
        return TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    static long parseTime(String text) {
        String t = text == null ? "" : text.trim();
        if (t.length() == 16) {
            t = t + ":00";
        }
        return LocalDateTime.parse(t, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static String oneDecimal(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    static String plain(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** getSiteRainfall: one siteRainModel per station with records; a station without any is left out. */
    List<Map<String, Object>> siteRainfall(long start, long end, Map<String, Double> alarms) {
        double alarm = alarmFor(alarms, start, end);
        long hours = (end - start + HOUR - 1) / HOUR;
        List<Map<String, Object>> list = new ArrayList<>();
        for (Station s : stations) {
            Window w = window(s, start, end);
            if (w == null) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("site", s.site);
            m.put("sumYl", oneDecimal(w.sum));
            m.put("ylHour", oneDecimal(w.max));
            m.put("yuJingStr", w.sum > alarm ? s.addr + s.siteName + " " + hours + "小时累计降水"
                    + oneDecimal(w.sum) + "mm，超过" + plain(alarm) + "mm预警值" : "");
            m.put("firstTime", w.first < 0 ? "" : time(w.first));
            m.put("lastsTime", w.last < 0 ? "" : time(w.last));
            list.add(m);
        }
        return list;
    }

    /** The threshold of the shortest listed window that covers the asked one. */
    static double alarmFor(Map<String, Double> alarms, long start, long end) {
        double hours = (end - start) / (double) HOUR;
        double best = -1;
        double bestHours = Double.MAX_VALUE;
        double longest = 0;
        double longestAlarm = 0;
        for (Map.Entry<String, Double> e : alarms.entrySet()) {
            double h = Double.parseDouble(e.getKey());
            if (h >= hours && h < bestHours) {
                bestHours = h;
                best = e.getValue();
            }
            if (h > longest) {
                longest = h;
                longestAlarm = e.getValue();
            }
        }
        return best >= 0 ? best : longestAlarm;
    }

    /** Average window sum of the stations with data among the codes; null when none has data. */
    Double average(Collection<String> codes, long start, long end) {
        double sum = 0;
        int n = 0;
        for (Station s : stations) {
            Window w = codes.contains(s.site) ? window(s, start, end) : null;
            if (w != null) {
                sum += w.sum;
                n++;
            }
        }
        return n == 0 ? null : round1(sum / n);
    }

    /** Shown weather and hydrology stations, the ones every area figure counts. */
    List<String> counted() {
        List<String> codes = new ArrayList<>();
        for (Station s : stations) {
            if (s.shown() && s.serverType != 2) {
                codes.add(s.site);
            }
        }
        return codes;
    }

    /** getAreaRainReport's o: district average, sub-centre average, the station with the most rain. */
    Map<String, Object> areaReport(long start, long end, List<String> subCentre) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("todayYl", average(counted(), start, end));
        Double fzx = average(subCentre, start, end);
        o.put("fzx", fzx == null ? new ArrayList<>() : List.of(Map.of("yl", fzx)));
        Station top = null;
        double topSum = 0;
        for (String code : counted()) {
            Station s = station(code);
            Window w = window(s, start, end);
            if (w != null && w.sum > topSum) {
                top = s;
                topSum = w.sum;
            }
        }
        List<Map<String, Object>> max = new ArrayList<>();
        if (top != null) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("siteName", top.siteName);
            m.put("addr", top.addr);
            m.put("direction", top.direction);
            m.put("yl", round1(topSum));
            max.add(m);
        }
        o.put("max", max);
        return o;
    }

    /** getHourlyRainMax's o: each station's highest hourly record in the window, largest first. */
    List<Map<String, Object>> hourlyMax(long start, long end, List<String> codes) {
        List<Station> picked = new ArrayList<>();
        List<Window> windows = new ArrayList<>();
        for (String code : codes.isEmpty() ? counted() : codes) {
            Station s = station(code);
            Window w = s == null ? null : window(s, start, end);
            if (w != null && w.max > 0) {
                int i = 0;
                while (i < windows.size() && windows.get(i).max >= w.max) {
                    i++;
                }
                picked.add(i, s);
                windows.add(i, w);
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < picked.size(); i++) {
            LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(windows.get(i).maxTime), ZoneId.systemDefault());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("site", picked.get(i).site);
            m.put("ymMax", windows.get(i).max);
            m.put("mouth", t.getMonthValue());
            m.put("day", t.getDayOfMonth());
            m.put("hour", t.getHour());
            list.add(m);
        }
        return list;
    }

    /** getPointRain's o: the 1/3/6/12-hour sums up to now at the station nearest the point. */
    List<Map<String, Object>> pointRain(double lon, double lat, long now) {
        Station near = null;
        double best = Double.MAX_VALUE;
        for (String code : counted()) {
            Station s = station(code);
            double d = Math.pow(Double.parseDouble(s.lat) - lat, 2) + Math.pow(Double.parseDouble(s.lon) - lon, 2);
            if (s.values().length > 0 && d < best) {
                best = d;
                near = s;
            }
        }
        Map<String, Object> o = new LinkedHashMap<>();
        for (int h : new int[]{1, 3, 6, 12}) {
            o.put(h + "h", List.of(Map.of("ylHour", round1(window(near, now - h * HOUR, now).sum))));
        }
        o.put("site", near.site);
        o.put("siteName", near.siteName);
        return List.of(o);
    }

    /** getRainData's o: the station's hourly records of the last 24 hours, oldest first. */
    List<Map<String, Object>> last24(Station s, long now) {
        List<Map<String, Object>> list = new ArrayList<>();
        double[] v = s.values();
        for (int k = v.length - 1; k >= 0; k--) {
            long t = baseHour - k * HOUR;
            if (t >= now - 24 * HOUR && t < now) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("timeData", time(t));
                m.put("ylHour", v[k]);
                list.add(m);
            }
        }
        return list;
    }

    /** Live rain warnings: every hourly record at or over the alarm, newest first; towns empty = all. */
    List<Map<String, Object>> liveWarnings(List<String> towns, double alarm, long now) {
        List<Map<String, Object>> list = new ArrayList<>();
        int longest = 0;
        for (Station s : stations) {
            longest = Math.max(longest, s.values().length);
        }
        for (int k = 0; k < longest; k++) {
            long t = baseHour - k * HOUR;
            for (Station s : stations) {
                double[] v = s.values();
                if (t > now || k >= v.length || v[k] < alarm || !s.shown() || s.serverType == 2
                        || (towns != null && !towns.isEmpty() && !towns.contains(s.addr))) {
                    continue;
                }
                LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault());
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", s.addr + s.siteName + "雨强告警");
                m.put("timeData", time(t));
                m.put("content", s.addr + s.siteName + " " + at.getMonthValue() + "月" + at.getDayOfMonth() + "日"
                        + at.getHour() + "时至" + at.plusHours(1).getHour() + "时降雨量" + oneDecimal(v[k])
                        + "mm，超过" + plain(alarm) + "mm告警值");
                list.add(m);
            }
        }
        return list;
    }

    /** The rain over the stations as a 250x250 PNG over the rectangle GroundOverlayTarget lays it on; null when nothing fell. */
    byte[] rainImage(List<Station> picked, long start, long end, double alarm) throws IOException {
        List<double[]> points = new ArrayList<>();
        double top = 0;
        for (Station s : picked) {
            Window w = window(s, start, end);
            if (w != null) {
                points.add(new double[]{Double.parseDouble(s.lat), Double.parseDouble(s.lon), w.sum});
                top = Math.max(top, w.sum);
            }
        }
        if (top < 0.1) {
            return null;
        }
        int size = 250;
        double south = 39.599405, west = 116.527376, north = 40.037899, east = 116.959858;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double lat = north - (north - south) * (y + 0.5) / size;
                double lon = west + (east - west) * (x + 0.5) / size;
                double weights = 0, total = 0;
                for (double[] p : points) {
                    double wgt = 1 / (Math.pow(p[0] - lat, 2) + Math.pow(p[1] - lon, 2) + 1e-9);
                    weights += wgt;
                    total += wgt * p[2];
                }
                img.setRGB(x, y, colour(total / weights, alarm));
            }
        }
        return png(img);
    }

    /** Transparent under 0.1 mm, then green, blue, purple, red as the rain nears and passes the alarm. */
    static int colour(double mm, double alarm) {
        if (mm < 0.1) {
            return 0;
        }
        double r = mm / alarm;
        return r < 0.25 ? 0x9966CC66 : r < 0.5 ? 0x99339933 : r < 1 ? 0x993366FF : r < 2 ? 0x99CC33CC : 0x99FF0000;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
