/*
 * Runs database upgrade scripts once at start-up, first every DDL file and then every DML file in
 * the upgrade folders for the current database type. Each file runs against the main database
 * through the injected JdbcTemplate and, when tenancy is enabled, against every tenant schema read
 * from ibps_saas_tenant through a data source built from the platform XML config. A script's
 * identity is the SHA-256 of its unmodified text. The unique.sql query checks whether that hash is
 * already recorded, and record.sql stores the hash, the time and the error text, which is empty on
 * success. Classpath folders inside a packaged jar are copied to temporary folders before being
 * read.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.TenantSqlScriptUtil;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.resource.StringResource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * <pre>
 * 描述：数据库升级
 * </pre>
 */
@Lazy(false)
public class DatabaseUpgradeInitializable extends AbstractInitializable {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseUpgradeInitializable.class);

    /**
     * Fallback chain for the platform data source config, tried from the most specific name to
     * this default; XML_TYPE_PATH with dbType mysql and profile dev gives
     * conf/dataSource-platform-mysql-dev.xml.
     */
    private static final String DEFAULT_XML_PATH = "conf/dataSource-platform.xml";
    private static final String XML_PATH = "conf/dataSource-platform-%s.xml";
    private static final String XML_TYPE_PATH = "conf/dataSource-platform-%s-%s.xml";

    /**
     * The upgrade runs only when this reports a non-empty result.
     */
    @Resource
    private ITableMeta tableMeta;
    /**
     * Runs every script and every unique/record query, including those for tenant schemas, on the
     * main data source.
     */
    @Resource
    private JdbcTemplate jdbcTemplate;
    /**
     * Cached after the first lookup so a jar entry is copied out to a temporary folder only once;
     * stays null while the resource is absent, so the next call looks it up again.
     */
    private File recordSqlFile;
    private File uniqueSqlFile;


    public DatabaseUpgradeInitializable() {
        logger.debug(this.getClass().getSimpleName() + " init...");
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getType() {
        return "database.upgrade";
    }

    @Override
    public long getDelay() {
        // Not positive, so the upgrade runs at start-up without waiting.
        return -1;
    }

    @Override
    public void initialize() {
        // Runs the whole upgrade synchronously; any failure reaches the caller as a BaseException.
        execute();
    }

    /**
     * 数据库升级
     */
    private void execute() {
        try {
            // 非IDE开发状态下，即jar获jar生产才会进行初始化
            if (!tableMeta.isEmpty()) {
                logger.warn("Initialize database cannot work under IDE environment!!!");

                logger.debug("Starting to upgrade database------------------>");

                // Keeps plain files only, so subfolders of an upgrade folder are not run.
                FileFilter filter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return FileUtil.isFile(file);
                    }
                };
                // Stays null when tenancy is off, so execute(File, ...) skips the tenant pass.
                String[] schemas = null;
                // 初始化saas sql 脚本，如果已经选用saas环境
                if(TenantUtil.isTenantEnabled()){
                    schemas = loadSchemas();
                }

                String dirCreate = DbConstant.getDirAutoUpgradeDDLSQL(DbUtil.getCurDBtype());
                URL url = URLUtil.getURL(dirCreate);
                if (BeanUtils.isNotEmpty(url)) {
                    logger.debug("Dir of create table sql {}.", url.getFile());

                    File dirCreateFile = toFile(url);
                    if (FileUtil.exist(dirCreateFile) && FileUtil.isDirectory(dirCreateFile)) {
                        File[] createFiles = dirCreateFile.listFiles(filter);
                        if (BeanUtils.isNotEmpty(createFiles)) {
                            for (File createFile : createFiles) {
                                // All DDL files run before any DML file, so data scripts see the
                                // upgraded tables.
                                execute(createFile, "ddl", schemas);
                            }
                        }
                    }
                }

                String dirInsert = DbConstant.getDirAutoUpgradeDMLSQL(DbUtil.getCurDBtype());
                logger.debug("Dir of insert data sql {}.", dirInsert);

                url = URLUtil.getURL(dirInsert);
                if (BeanUtils.isNotEmpty(url)) {
                    File dirInsertFile = toFile(url);
                    if (FileUtil.exist(dirInsertFile) && FileUtil.isDirectory(dirInsertFile)) {
                        File[] insertFiles = dirInsertFile.listFiles(filter);
                        if (BeanUtils.isNotEmpty(insertFiles)) {
                            for (File insertFile : insertFiles) {
                                execute(insertFile, "dml", schemas);
                            }
                        }
                    }
                }

                logger.debug("Ending of upgrade database------------------>");
            }
        } catch (Exception e) {
            // Wraps failures, including those rethrown by the per-file execute, so start-up sees a
            // BaseException and the remaining files are not run.
            throw new BaseException(e);
        }
    }

    /**
     * 加载所有SaaS库
     */
    private String[] loadSchemas(){
        // Serves both as the empty result and as the array type for toArray.
        String[] schemas = new String[0];
        DataSource ds = loadPlatformDataSource();
        // A local template on the platform data source; it shadows the injected field, which
        // points at the main database.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ");
        sqlBuilder.append("schema_ ");
        sqlBuilder.append("from ibps_saas_tenant ");
        // Only approved tenants whose schema was created and is non-empty are upgraded.
        sqlBuilder.append("where approve_status_ = 'PASSED' and schema_status_='CREATED' and schema_ is not null and schema_ not in ('')");
        List<Map<String, Object>> datas = jdbcTemplate.queryForList(sqlBuilder.toString());
        if(BeanUtils.isNotEmpty(datas)){
            List<String> schemaList = new ArrayList<>();
            for (Map<String, Object> data : datas) {
                // A null column becomes "" and is then skipped as blank.
                String schema = Optional.ofNullable(data.get("schema_")).orElse("").toString();
                if(StringUtil.isNotBlank(schema)&&JacksonUtil.isJson(schema)){
                    Map<String, Object> tenantDatabases = JacksonUtil.toMap(schema);
                    // The column holds JSON keyed by application name: with application "app1" and
                    // {"app1":"t_001"}, "t_001" is added; tenants with no entry for this
                    // application are skipped.
                    String providerSchema = Optional.ofNullable(tenantDatabases.get(AppUtil.getApplicationName())).orElse("").toString();
                    if(StringUtil.isNotBlank(providerSchema)){
                        schemaList.add(providerSchema);
                    }
                }
            }

            return schemaList.toArray(schemas);
        }
        return schemas;
    }

    private DataSource loadPlatformDataSource() {
        String dbType = AppUtil.getProperty("db.dbType", "mysql");
        String active = AppUtil.getProperty("spring.profiles.active", "dev");
        String xml = null;
        try {
            // Each missing file throws, which drops to the next, less specific name; only a
            // missing default file aborts.
            logger.debug("Loading datasource xml from {}.", String.format(XML_TYPE_PATH, dbType, active));
            xml = com.lc.ibps.base.core.util.FileUtil.readByClassPath(String.format(XML_TYPE_PATH, dbType, active));
        } catch (Exception e) {
            logger.debug("Don't exist datasource xml of {}.", String.format(XML_TYPE_PATH, dbType, active));
            try {
                logger.debug("Loading datasource xml from {}.", String.format(XML_PATH, active));
                xml = com.lc.ibps.base.core.util.FileUtil.readByClassPath(String.format(XML_PATH, active));
            } catch (Exception e1) {
                logger.debug("Don't exist datasource xml of {}.", String.format(XML_PATH, active));
                try {
                    logger.debug("Loading datasource xml from {}.", DEFAULT_XML_PATH);
                    xml = com.lc.ibps.base.core.util.FileUtil.readByClassPath(DEFAULT_XML_PATH);
                } catch (Exception e2) {
                    throw new BaseException("Don't exist datasource xml of "+ DEFAULT_XML_PATH +".");
                }
            }
        }
        List<DataSourceVo> dataSourceVos = DataSourceXmlUtil.toVos(xml);
        DataSourceVo resultDataSourceVo= null;
        for (DataSourceVo vo : dataSourceVos) {
            DataSourceVo dataSourceVo = new DataSourceVo();
            // Each parsed entry is copied into a fresh object before its settings are adjusted.
            BeanUtils.copyProperties(dataSourceVo, vo);
            logger.info("Loading datasource of {}", dataSourceVo.getDriverUrl());
            // Falls back to SELECT 'x' when the XML sets no validation query; the next step adapts
            // it to the entry's database type.
            String validationQuery = (String)dataSourceVo.getVariables().getOrDefault("validationQuery","SELECT 'x'");
            //判断是否添加E子句或其它
            validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(),validationQuery);
            dataSourceVo.getVariables().put("validationQuery", validationQuery);
            // If several entries are marked default, the last one wins.
            if(dataSourceVo.getIsDefault()){
                resultDataSourceVo= dataSourceVo;
            }
            String password = dataSourceVo.getPassword();
            // Passwords are stored encrypted only when db.encrypt is true; otherwise they are used
            // as written.
            if(isEncrypt()) {
                password = EncryptUtil.decrypt(password);
            }
            dataSourceVo.setPassword(password);
        }
        // Without a default entry the tenant upgrade cannot locate tenant schemas, so it fails
        // instead of running only the main database.
        if(BeanUtils.isNotEmpty(resultDataSourceVo)) {
            IDataSourceDefService dataSourceDefService = AppUtil.getBean(IDataSourceDefService.class);
            return dataSourceDefService.createDataSource(resultDataSourceVo);
        }
        throw new BaseException("主平台数据源未配置！无法进行Saas库升级操作！");
    }

    private boolean isEncrypt() {
        String encrypt = AppUtil.getProperty("db.encrypt", "false").toLowerCase();
        // Case-insensitive: "TRUE" and "true" both enable decryption; a missing property means
        // false.
        return Boolean.valueOf(encrypt);
    }

    private File getRecordFile() throws IOException {
        if(BeanUtils.isNotEmpty(recordSqlFile)){
            return recordSqlFile;
        }
        String recordSqlPath = "sql/upgrade/record.sql";
        URL url = URLUtil.getURL(recordSqlPath);
        // Returns null when record.sql is not on the classpath; record() then stores nothing.
        if(BeanUtils.isNotEmpty(url)&&BeanUtils.isEmpty(recordSqlFile)){
            logger.debug("Upgrade record of sql {}.", url.getFile());
            recordSqlFile = toFile(url);
            return recordSqlFile;
        }
        return null;
    }

    private File getUniqueFile() throws IOException {
        if(BeanUtils.isNotEmpty(uniqueSqlFile)){
            return uniqueSqlFile;
        }
        String uniqueSqlPath = "sql/upgrade/unique.sql";
        URL url = URLUtil.getURL(uniqueSqlPath);
        // Returns null when unique.sql is absent; unique() then answers false, so no script is
        // ever run.
        if(BeanUtils.isNotEmpty(url)&&BeanUtils.isEmpty(uniqueSqlFile)){
            logger.debug("Upgrade record of sql {}.", url.getFile());
            uniqueSqlFile = toFile(url);
            return uniqueSqlFile;
        }
        return null;
    }

    /**
     * The classpath file or folder of the URL on disk. Inside a packaged jar it is no file, so
     * the entry, or the plain files of the folder, are copied out to a temporary folder.
     */
    private File toFile(URL url) throws IOException {
        if (!URLUtil.isJarURL(url)) {
            return FileUtil.file(url);
        }
        // The copy keeps the last path segment as its name inside a new temporary folder, so file
        // names match the originals.
        File file = new File(Files.createTempDirectory("upgrade").toFile(), FileUtil.getName(url.getPath()));
        if (((JarURLConnection) url.openConnection()).getJarEntry().isDirectory()) {
            for (org.springframework.core.io.Resource entry : new PathMatchingResourcePatternResolver().getResources(url + "/*")) {
                FileUtils.copyURLToFile(entry.getURL(), new File(file, entry.getFilename()));
            }
        } else {
            FileUtils.copyURLToFile(url, file);
        }
        // Deletes the whole temporary folder, not just the file, when the JVM exits.
        FileUtils.forceDeleteOnExit(file.getParentFile());
        return file;
    }

    private boolean unique(String templateScript, String schema) throws IOException {

        File uniqueFile = getUniqueFile();
        if(BeanUtils.isNotEmpty(uniqueFile)){
            // Hashes the script before any schema substitution, so one file has the same hash for
            // the main database and for every tenant.
            String sha256 = EncryptUtil.encryptSha256(templateScript);
            String unique = FileUtils.readFileToString(uniqueFile, "UTF-8");
            // A blank schema means the main database, so the query is used unchanged.
            if(StringUtil.isNotBlank(schema)){
                unique = TenantSqlScriptUtil.formatSchemaForDML(unique, schema);
            }
            // unique.sql takes the hash as its only bind parameter; no row means the script has
            // not been recorded and should run.
            List<Map<String, Object>> datas = jdbcTemplate.queryForList(unique, new Object[]{sha256});
            return BeanUtils.isEmpty(datas);
        }
        return false;
    }

    private void record(String templateScript, String schema, String cause) throws IOException {
        File recordFile = getRecordFile();
        if(BeanUtils.isNotEmpty(recordFile)){
            String sha256 = EncryptUtil.encryptSha256(templateScript);
            String record = FileUtils.readFileToString(recordFile, "UTF-8");
            if(StringUtil.isNotBlank(schema)){
                record = TenantSqlScriptUtil.formatSchemaForDML(record, schema);
            }
            // record.sql takes three bind parameters in this order: hash, current time, cause.
            jdbcTemplate.update(record, new Object[]{sha256, new Date(), cause});
        }
    }

    /**
     * 执行SQL脚本
     */
	private void execute(File sqlFile, String type, String ...schemas)
			throws SQLException, FileNotFoundException {
		// Stays null when the script is already recorded; releaseConnection ignores a null
		// connection.
		Connection connection = null;
		String templateScript = null;
		try {
			// 主平台
			templateScript = FileUtils.readFileToString(sqlFile, "UTF-8");
			if(unique(templateScript, "")){
				connection = jdbcTemplate.getDataSource().getConnection();
				// Runs the file's text as written against the main database, before any per-schema
				// rewrite.
				ScriptUtils.executeSqlScript(connection, new StringResource(templateScript));
				record(templateScript, "", "");
				logger.debug("Execute sql file {} success.", sqlFile.getAbsolutePath());
			}
		} catch (Exception e) {
			try {
				// A failed script is still recorded, with its stack trace as cause, so it is not
				// retried on later starts; the check avoids a second row when the failure came
				// after recording.
				if(unique(templateScript, "")){
					record(templateScript, "", ExceptionUtil.stacktraceToString(e));
				}
			} catch (IOException e1) {
				logger.warn("执行文件记录失败", e1);
			}
			// Failures are logged, not rethrown, so later files and the tenant pass still run.
			logger.warn("执行初始化SQL失败", e);
		} finally {
			DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		}
		try {
			// SaaS库
			if (BeanUtils.isNotEmpty(schemas)) {
				// Read again because the main pass may have failed before the text was loaded.
				templateScript = FileUtils.readFileToString(sqlFile, "UTF-8");
				// One connection serves all schemas and is released once, in the finally block.
				connection = jdbcTemplate.getDataSource().getConnection();
				for (String schema : schemas) {
					String schemaTemplateScript = null;
					try {
						// 保证替换为原始sql
						if ("ddl".equals(type)) {
			            	schemaTemplateScript = TenantSqlScriptUtil.formatSchemaForDDL(templateScript, schema);						    	
						} else if ("dml".equals(type)) {
			            	schemaTemplateScript = TenantSqlScriptUtil.formatSchemaForDML(templateScript, schema);						    	
						}
						// Same hash for every schema, but the unique query is rewritten per
						// schema: with tenants t1 and t2, each gets its own record row.
						if(unique(templateScript, schema)){
							ScriptUtils.executeSqlScript(connection, new StringResource(schemaTemplateScript));
							record(templateScript, schema, "");
							logger.debug("Execute sql file {} of {} success.", sqlFile.getAbsolutePath(), schema);
						}
					} catch (Exception e) {
						try {
							if (unique(templateScript, schema)) {
								record(templateScript, schema, ExceptionUtil.stacktraceToString(e));
							}
						} catch (IOException e1) {
							logger.warn("执行文件记录失败", e1);
						}
						// A failing schema is logged and recorded, and the loop moves on to the
						// next schema.
						logger.warn("执行初始化SQL失败", e);
					}
				}
			}
		} catch (Exception e) {
			// Only failures outside the per-schema handling, such as reading the file or getting
			// the connection, land here; the caller wraps them again and stops the upgrade.
			throw new BaseException("执行初始化SQL失败", e);
		} finally {
			DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		}
	}
}
