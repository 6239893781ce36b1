package com.obtano;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** R.java is the app's one R class: every field must be the id aapt2 gave, and nothing more. */
public class ResourceIdsTest {

    @Test
    public void everyFieldOfRIsTheIdThatAapt2Assigned() throws Exception {
        Map<String, Integer> linked = new TreeMap<String, Integer>();
        for (String line : Files.readAllLines(new File("target/aapt/ids.txt").toPath(), StandardCharsets.UTF_8)) {
            // com.obtano:layout/activity_main = 0x7f050003
            String[] kv = line.split(" = ");
            linked.put(kv[0].substring(kv[0].indexOf(':') + 1), Integer.decode(kv[1].trim()));
        }
        Map<String, Integer> declared = new TreeMap<String, Integer>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) declared.put(type.getSimpleName() + "/" + f.getName(), f.getInt(null));
        }
        assertEquals(declared, linked);
    }
}
