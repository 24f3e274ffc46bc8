/*
 * Reads JSON, YAML and properties files through IOUtil from a JUnit temporary directory that is
 * created fresh for each test. It covers JSON objects and arrays, YAML maps holding lists, a
 * read-only result, an empty file, conversion of YAML to JSON, tagging of matching YAML entries
 * with their file path, and refusal of a path that climbs out with .. segments.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IOUtilTest {

    @TempDir
    Path dir;

    @Test
    void readsJsonFiles() throws Exception {
        // Files.writeString returns the path it wrote, so each file is created and its path taken
        // in one step.
        Path object = Files.writeString(dir.resolve("conf.json"), "{\"name\":\"logs\",\"ports\":[18300,18301]}");
        JSONObject json = IOUtil.readFileAsJson(object.toString());
        assertEquals("logs", json.getString("name"));
        assertEquals(18301, json.getJSONArray("ports").getInt(1));

        Path array = Files.writeString(dir.resolve("list.json"), "[{\"id\":1},{\"id\":2}]");
        JSONArray list = IOUtil.readFileAsJSONArray(array.toString());
        assertEquals(2, list.length());
        assertEquals(2, list.getJSONObject(1).getInt("id"));
    }

    @Test
    void readsYamlFiles() throws Exception {
        Path yaml = Files.writeString(dir.resolve("conf.yaml"), "server:\n  host: localhost\n  ports: [18300, 18301]\n");
        Map<?, ?> server = (Map<?, ?>) IOUtil.parseYAML(yaml.toString()).get("server");
        assertEquals("localhost", server.get("host"));
        // Numbers in a YAML flow list come back as Integers, so they equal List.of(18300, 18301).
        assertEquals(List.of(18300, 18301), server.get("ports"));
        // With the true flag the returned map is expected to be read-only.
        assertThrows(UnsupportedOperationException.class, () -> IOUtil.parseYAML(yaml.toString(), true).put("x", 1));
        // An empty file must parse to an empty map, not null.
        assertEquals(Map.of(), IOUtil.parseYAML(Files.writeString(dir.resolve("empty.yaml"), "").toString()));
        assertEquals("localhost", IOUtil.convertYamlToJsonObject(yaml.toString()).getJSONObject("server").getString("host"));
    }

    @Test
    void yamlKeyTaggingMarksTheFile() throws Exception {
        Path yaml = Files.writeString(dir.resolve("tagged.yaml"), "a:\n  key: 1\nb:\n  other: 2\n");
        // Only the mapping that contains the given key, here a, gets a _dev_file entry holding the
        // file's path; b, which lacks the key, is left alone.
        Map<?, ?> map = IOUtil.parseYAMLAndAssignFileKey(yaml.toString(), "key");
        assertEquals(yaml.toString(), ((Map<?, ?>) map.get("a")).get("_dev_file"));
        assertTrue(!((Map<?, ?>) map.get("b")).containsKey("_dev_file"));
    }

    @Test
    void pathTraversalIsRejected() {
        // The path climbs out of conf through .. segments and must be refused with LogException.
        assertThrows(com.zoho.logs.common.exception.LogException.class, () -> IOUtil.readFileAsProp("conf/../../etc/passwd"));
    }
}
